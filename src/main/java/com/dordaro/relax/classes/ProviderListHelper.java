/*
 * Keeps an in-memory list of providers, one per key, with add, look-up, in-place update and
 * removal by key.
 */
package com.dordaro.relax.classes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProviderListHelper {
    private List<Provider> providerList = new ArrayList<>();

    /**
     * Skips the add when a provider with the same key is already listed; existing entries must
     * have non-null keys.
     */
    public void addNewProvider(Provider input) {
        for (Provider prov : providerList) {
            if (prov.getKey().equals(input.getKey()))
                return;
        }
        providerList.add(input);
    }

    /**
     * Returns null when no provider has this key.
     */
    public Provider findProviderById(String providerId) {
        for (Provider p : providerList) {
            if (p.getKey().equals(providerId))
                return p;
        }
        return null;
    }

    /**
     * Copies data fields into each matching entry but keeps its key, lat and lon; the loop stops
     * at the first entry with a null key, or at once if providerId is null.
     */
    public void editProviderWithId(final String providerId, final Provider inputProvider) {
        int index = 0;
        for (Provider p : providerList) {
            if (p.getKey() == null || providerId == null)
                break;
            if (p.getKey().equals(providerId)) {
                providerList.get(index).setGenre(inputProvider.getGenre());
                providerList.get(index).setPersonalData(inputProvider.getPersonalData());
                providerList.get(index).setStatus(inputProvider.getStatus());
                providerList.get(index).setVisitNumber(inputProvider.getVisitNumber());
                providerList.get(index).setChats(inputProvider.getChats());
                providerList.get(index).setRatings(inputProvider.getRatings());
                providerList.get(index).setVip(inputProvider.getVip());

            }
            index++;
        }
    }

    /**
     * Removes all entries with this key.
     */
    public void deleteProviderById(String uid) {
        Iterator<Provider> iter = providerList.iterator();

        while (iter.hasNext()) {
            Provider p = iter.next();
            if (p.getKey().equals(uid))
                iter.remove();
        }
    }

    public List<Provider> getProviderList() {
        return providerList;
    }

}
