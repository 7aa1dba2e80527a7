/*
 * Checks the street-matching cascade in DatabaseRoutes.getRoute(String) and its name normalisation
 * directly on the bundled streets, without any screen. match returns the matched names and asserts
 * the UnknownAddress flag, so each assertion fixes both the result and whether the match counts as
 * exact. UnknownAddress is true whenever the search had to be loosened.
 */
package it.selbera.chiamataxiclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The street match behind the Position job (DatabaseRoutes.getRoute), on the bundled streets. */
@RunWith(RobolectricTestRunner.class)
public class RouteMatchTest {
	private DatabaseRoutes database;

	@Before
	public void build() throws Exception {
		// RouteTypes is set to null before each build, so no test inherits the value an earlier
		// one left in the static.
		TestSupport.setStatic(DatabaseRoutes.class, "RouteTypes", null);
		database = new DatabaseRoutes(RuntimeEnvironment.getApplication());
		database.build();
	}

	private List<String> match(String search, boolean unknown) {
		RouteSearchResult result = database.getRoute(search);
		// The search text is the assertion message, so a failure names its input.
		assertEquals(search, unknown, result.UnknownAddress);
		List<String> routes = new ArrayList<>();
		for (Route route : result.Routes)
			routes.add(route.getRoute());
		return routes;
	}

	@Test
	public void eachStepOfTheCascade() {
		assertEquals(List.of("VIA DEL CORSO"), match("VIA DEL CORSO", false));
		// VIA VENETO is an alias and counts as an exact match.
		assertEquals(List.of("VIA VITTORIO VENETO"), match("VIA VENETO", false));
		// Type and exact name: the name matches under any type.
		assertEquals(List.of("PIAZZALE OSTIENSE", "VIA OSTIENSE"), sorted(match("LARGO OSTIENSE", true)));
		// Type and all words, in any order; then all words under any type.
		assertEquals(List.of("VIA GIOVANNI GIOLITTI"), match("VIA GIOLITTI GIOVANNI", true));
		// The type PIAZZA doesn't match, but all the words match under VIA.
		assertEquals(List.of("VIA GIOVANNI GIOLITTI"), match("PIAZZA GIOVANNI GIOLITTI", true));
		// Articles, prepositions, elisions and accents dropped, then matched again.
		assertEquals(List.of("VIA GOVERNO VECCHIO"), match("VIA DEL GOVERNO VECCHIO", true));
		// The accented À is dropped, so NICOLÀ matches NICOLA; the apostrophe in DE' stays part of
		// the stored name.
		assertEquals(List.of("VIA DI SAN NICOLA DE' CESARINI"), match("VIA DI SAN NICOLÀ DE' CESARINI", true));
		// The subset with the fewest matches when a word is unknown.
		assertEquals(List.of("VIALE GIUSEPPE MAZZINI"), match("VIA GIUSEPPE MAZZINI NUOVA", true));
		// ROMANI is unknown, so the subset of the remaining words with the fewest matches wins,
		// here a single street.
		assertEquals(List.of("VIA DEI FORI IMPERIALI"), match("VIA FORI IMPERIALI ROMANI", true));
	}

	@Test
	public void noMatch() {
		assertEquals(List.of(), match("VIA DEI GRACCHI", true));
		assertEquals(List.of(), match("STRADA DEL CORSO", true));
		assertEquals(List.of(), match("VIA GRACCHI", true));
		// Every word is dropped as a particle, so nothing is left to match.
		assertEquals(List.of(), match("VIA DELLA DEL", true));
	}

	@Test
	public void namePartsAreNormalised() {
		// Elided articles and prepositions are cut off, and a final accented vowel becomes plain.
		assertEquals("AQUILA", database.transformRouteNamePart("L'AQUILA"));
		assertEquals("ACQUA", database.transformRouteNamePart("DELL'ACQUA"));
		assertEquals("ANGELO", database.transformRouteNamePart("SULL'ANGELO"));
		assertEquals("NICOLO", database.transformRouteNamePart("NICOLÒ"));
		assertEquals("CITTA", database.transformRouteNamePart("CITTÀ"));
		assertEquals("PERCHE", database.transformRouteNamePart("PERCHÉ"));
		// Particles on their own return null rather than an empty string.
		for (String dropped : new String[] {"DELLA", "IL", "L'", "DEGLI", "SULL'", "E", "S.", "NEI"})
			assertNull(dropped, database.transformRouteNamePart(dropped));
		String[] parts = {"DEI", "FORI", "L'IMPERO", "DI"};
		// DEI and DI vanish, and L'IMPERO loses its elision.
		assertArrayEquals(new String[] {"FORI", "IMPERO"}, database.getFormattedRouteNameParts(parts));
		// When every part is dropped, the result is null, not an empty array.
		assertNull(database.getFormattedRouteNameParts(new String[] {"DI", "LA"}));
	}

	private static List<String> sorted(List<String> list) {
		// Sorted on a copy, because the match order of several streets is not what the test
		// checks.
		List<String> copy = new ArrayList<>(list);
		java.util.Collections.sort(copy);
		return copy;
	}
}
