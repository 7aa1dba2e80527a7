/*
 * Holds the single namespace string that every control-center type in this package passes to its
 * superclass constructor.
 */
package it.selbera.chiamataxiclient.controlcenter;

public class ControlCenterNamespace {
    public final static String namespace = "http://controlcenter.chiamataxiclient.it";
}
