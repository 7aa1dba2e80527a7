/*
 * Models a complex type with two integer settings, a timeout in minutes and a maximum count of
 * address updates per block. It is registered under the type name SystemParameters23 rather than
 * the class's own name. Both fields are added with the same flags, and the no-argument constructor
 * passes null for each.
 */
package it.selbera.chiamataxiclient.controlcenter;

import it.selbera.chiamataxiclient.soap.SOAPComplexObject;
import it.selbera.chiamataxiclient.soap.XSDTypeInteger;

public class ControlCenterTypeSystemParameters extends SOAPComplexObject {

    public final XSDTypeInteger AddressUpdateTimeoutMinutes;
    public final XSDTypeInteger MaxAddressUpdatesEachBlock;

    public ControlCenterTypeSystemParameters(
            XSDTypeInteger AddressUpdateTimeoutMinutes,
            XSDTypeInteger MaxAddressUpdatesEachBlock
    ) {
        super(ControlCenterNamespace.namespace, "SystemParameters23");
        this.AddressUpdateTimeoutMinutes = add("AddressUpdateTimeoutMinutes", XSDTypeInteger.class, AddressUpdateTimeoutMinutes, true, false);
        this.MaxAddressUpdatesEachBlock = add("MaxAddressUpdatesEachBlock", XSDTypeInteger.class, MaxAddressUpdatesEachBlock, true, false);
    }

    public ControlCenterTypeSystemParameters() {
        this(null, null);
    }

}
