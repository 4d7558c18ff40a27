/*
 * Checks ProviderListHelper's add, lookup, edit and delete by key, and that a Provider survives a
 * Parcel round trip with and without coordinates.
 */
package com.dordaro.relax.classes;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ListHelpersTest {
    /**
     * A fixed longitude is used and lat may be null, which the parcel test relies on.
     */
    static Provider provider(String key, int genre, Double lat) {
        Provider p = new Provider(key);
        p.setGenre(genre);
        p.setLat(lat);
        p.setLon(-46.6);
        return p;
    }

    @Test
    public void providerListKeepsOneEntryPerKeyEditsInPlaceAndDeletes() {
        ProviderListHelper list = new ProviderListHelper();
        Provider a = provider("a", 1, -23.5);
        list.addNewProvider(a);
        // A second provider with key a is ignored: the first object stays, so the list holds a and
        // b only.
        list.addNewProvider(provider("a", 2, -24.0));
        list.addNewProvider(provider("b", 1, -23.6));
        assertEquals(2, list.getProviderList().size());
        assertSame(a, list.findProviderById("a"));

        Provider edit = provider("z", 7, 1.0);
        edit.setVisitNumber(30);
        edit.setPersonalData(new PersonalData());
        // The edit copies genre, visit count and the PersonalData reference into the existing
        // object, but a keeps its own key and coordinates rather than z and 1.0.
        list.editProviderWithId("a", edit);
        assertSame(a, list.findProviderById("a"));
        assertEquals("a 7 30 -23.5 -46.6", a.getKey() + " " + a.getGenre() + " " + a.getVisitNumber() + " " + a.getLat() + " " + a.getLon());
        assertSame(edit.getPersonalData(), a.getPersonalData());
        assertEquals(1, list.findProviderById("b").getGenre());

        list.deleteProviderById("a");
        assertNull(list.findProviderById("a"));
        assertEquals(1, list.getProviderList().size());
    }

    static Provider roundTrip(Provider p) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        // Rewind before reading, or createFromParcel would start past the written data; toString
        // equality serves as the field-by-field check.
        parcel.setDataPosition(0);
        Provider back = Provider.CREATOR.createFromParcel(parcel);
        assertEquals(p.toString(), back.toString());
        return back;
    }

    @Test
    public void providerParcelRoundTripWithAndWithoutCoordinates() {
        Provider p = provider("a", 2, null);
        p.setStatus(1);
        p.setVisitNumber(9);
        p.setPersonalData(new PersonalData());
        p.getPersonalData().setName("Ana");
        p.setRatings(new HashMap<>());
        p.getRatings().put("u1", 4);
        // A null latitude must come back as null, not as 0.
        assertNull(roundTrip(p).getLat());

        p.setLat(-23.5);
        p.setVip(new VIP());
        p.getVip().setStatus(1);
        assertEquals(-23.5, roundTrip(p).getLat(), 0);
    }
}
