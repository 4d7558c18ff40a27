/*
 * Builds the provider list for the map screen's cards from a filter, then sorts it and binds each
 * provider to a card. The constructor copies matching providers from the given list into a new
 * list, drops those that fail the gender or word filter, and removes their markers from
 * RelaxApp.markerList by provider key so the map agrees with the cards. It then sorts by location,
 * visits or rating, and every order puts higher VIP status first. Each card shows the name, the
 * distance from the user in km and the provider's Storage photo, and tapping the photo opens
 * ProviderDisplayActivity for a result.
 */
package com.dordaro.relax.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaro.relax.GlideApp;
import com.dordaro.relax.R;
import com.dordaro.relax.RelaxApp;
import com.dordaro.relax.activities.ProviderDisplayActivity;
import com.dordaro.relax.classes.Filter;
import com.dordaro.relax.classes.Provider;
import com.dordaro.relax.utils.Utils;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.CardHolder> {
    private Context context;
    private List<Provider> filteredList;
    /**
     * Used by sortByLocation and by every bind, so it must not be null.
     */
    private Location userLocation;

    public FilterAdapter(Context context, List<Provider> providerList, Location userLocation, int style, Filter filterClass){
        this.context = context;
        this.userLocation = userLocation;
        filteredList = new ArrayList<>();

        // A gender of 0 keeps every provider; any other value keeps only providers whose genre
        // equals it.
        if(filterClass.getGender() != 0) {
            for (Provider curProvider : providerList) {
                if(curProvider.getGenre() == filterClass.getGender())
                    filteredList.add(curProvider);
                else
                    RelaxApp.markerList.deleteMarkerByTag(curProvider.getKey());
            }
        } else {
            // Only the Provider references are copied into the new list, so removals below leave
            // the caller's list untouched.
            filteredList.addAll(providerList);
        }


        // The null, missing-data and status checks run only when there is search text; with an
        // empty filter every provider left by the gender step is kept.
        if (!filterClass.getFilter().isEmpty()) {
            Iterator<Provider> iter = filteredList.iterator();
            while (iter.hasNext()) {

                Provider curProvider = iter.next();
                Log.w("FILTER-LIST", String.valueOf(curProvider));

                // Null providers are removed without touching markers, since there is no key to
                // remove them by.
                if(curProvider == null) {
                    iter.remove();
                    continue;
                }
                else if (curProvider.getPersonalData() == null) {
                    iter.remove();
                    RelaxApp.markerList.deleteMarkerByTag(curProvider.getKey());
                    continue;
                }
                else if (curProvider.getPersonalData().getName() == null){
                    iter.remove();
                    RelaxApp.markerList.deleteMarkerByTag(curProvider.getKey());
                    continue;
                }
                else if (curProvider.getStatus() == 0) {
                    iter.remove();
                    RelaxApp.markerList.deleteMarkerByTag(curProvider.getKey());
                    continue;
                }

                // The filter must equal a whole space-separated word, ignoring case: "spa" matches
                // a description of "relax spa massage" but not "spas". The description must not be
                // null, since it is split without a check.
                boolean hasWord = Arrays.asList(curProvider.getPersonalData().getName().toLowerCase().split(" ")).contains(filterClass.getFilter().toLowerCase());
                boolean hasDescription = Arrays.asList(curProvider.getPersonalData().getDescription().toLowerCase().split(" ")).contains(filterClass.getFilter().toLowerCase());

                if ( !hasWord && !hasDescription){
                    iter.remove();
                    RelaxApp.markerList.deleteMarkerByTag(curProvider.getKey());
                }
            }
        }

        // Styles 0, 1 and 2 pick location, visits or rating; any other value falls back to
        // location.
        switch(style){
            case 0: // LOCATION
                sortByLocation();
                break;
            case 1: // VISUALIZATIONS
                sortByViews();
                break;
            case 2: // RATING
                sortByRating();
                break;
            default: // same as LOCATION
                sortByLocation();
                break;
        }
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_list_item, parent, false);
        return new CardHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        Location newLoc;
        float distance;
        String location;
        String name;
        String key = filteredList.get(position).getKey();

        // INVISIBLE keeps the VIP icon's space, so the card layout does not shift when it is
        // hidden.
        if(filteredList.get(position).getVip().getStatus() > 0) {
            holder.vip.setVisibility(View.VISIBLE);
        } else {
            holder.vip.setVisibility(View.INVISIBLE);
        }

        // With no personal data or a null or empty name, the name view keeps its inflated text.
        if(filteredList.get(position).getPersonalData() != null) {
            if(filteredList.get(position).getPersonalData().getName() != null && !filteredList.get(position).getPersonalData().getName().isEmpty()) {
                name = filteredList.get(position).getPersonalData().getName();
                holder.name.setText(name);
            }
        }

        // The empty provider name only labels the Location; just the coordinates are set for
        // distanceTo.
        newLoc = new Location("");
        newLoc.setLatitude(filteredList.get(position).getLat());
        newLoc.setLongitude(filteredList.get(position).getLon());
        // distanceTo gives meters, so dividing by 1000 gives km, e.g. 1534 m becomes "1.53 km",
        // with the locale's decimal sign.
        distance = userLocation.distanceTo(newLoc)/1000;
        location = String.format(Locale.getDefault(), "%.2f", distance) + " km";
        holder.text.setText(location);

        // The context must be an Activity; the result comes back with ACTIVITY_LINK_REQUEST_CODE.
        holder.image.setOnClickListener(view -> {
              RelaxApp.showPin = false;
              Intent providerDisplay = new Intent(context, ProviderDisplayActivity.class);
              // The provider key is read at click time through getAdapterPosition, so it follows
              // the row shown when tapped.
              providerDisplay.putExtra("provider", filteredList.get(holder.getAdapterPosition()).getKey());
              ((Activity)context).startActivityForResult(providerDisplay, Utils.ACTIVITY_LINK_REQUEST_CODE);
        });

        // The photo comes from providers/<key>/img1.png, with a placeholder until Glide finishes.
        StorageReference storageReference = FirebaseStorage.getInstance().getReference("providers/" + key + "/img1.png");
        GlideApp.with(context).
                load(storageReference).
                placeholder(R.drawable.ic_img_found).
                into(holder.image);
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    static class CardHolder extends RecyclerView.ViewHolder{
        CardView card;
        ImageView vip;
        ImageView favorite;
        ImageView image;
        TextView name;
        TextView text;

        CardHolder(View view){
            super(view);
            // Holders are not recyclable, so RecyclerView does not reuse them for other rows, and
            // views left unset in a bind, such as the name, keep their inflated state.
            setIsRecyclable(false);

            card = view.findViewById(R.id.card);
            vip = view.findViewById(R.id.iv_vip_icon);
            favorite = view.findViewById(R.id.iv_fav_icon);
            image = view.findViewById(R.id.card_image);
            name = view.findViewById(R.id.card_name);
            text = view.findViewById(R.id.card_text);
        }
    }

    /**
     * Higher VIP status comes first; within one status, more visits come first, e.g. 120 visits
     * before 45.
     */
    private void sortByViews(){
        Collections.sort(filteredList, (provider, t1) -> {
            if (provider.getVip().getStatus() > t1.getVip().getStatus())
                return -1;
            if (provider.getVip().getStatus() < t1.getVip().getStatus())
                return 1;
            return Integer.compare(t1.getVisitNumber(), provider.getVisitNumber());
        });
    }

    /**
     * Higher VIP status comes first; within one status, the nearer provider to userLocation comes
     * first, measured in meters.
     */
    private void sortByLocation(){
        Collections.sort(filteredList, (provider, t1) -> {
            if (provider.getVip().getStatus() > t1.getVip().getStatus())
                return -1;
            if (provider.getVip().getStatus() < t1.getVip().getStatus())
                return 1;

            Location loc1 = new Location("");
            Location loc2 = new Location("");
            loc1.setLatitude(provider.getLat());
            loc1.setLongitude(provider.getLon());
            loc2.setLatitude(t1.getLat());
            loc2.setLongitude(t1.getLon());

            float res1 = userLocation.distanceTo(loc1);
            float res2 = userLocation.distanceTo(loc2);

            return Float.compare(res1, res2);
        });
    }

    private void sortByRating(){
        Collections.sort(filteredList, (provider, t1) -> {
            if (provider.getVip().getStatus() > t1.getVip().getStatus())
                return -1;
            if (provider.getVip().getStatus() < t1.getVip().getStatus())
                return 1;

            // Within one VIP status, providers with no ratings map come after those with one, and
            // two without ratings compare equal.
            if(provider.getRatings() == null)
                if(t1.getRatings() == null)
                    return 0;
                else
                    return 1;
            else{
                if(t1.getRatings() == null)
                    return -1;
                else{
                    // Ratings are ranked by the sum of the map's values, highest first: values 4
                    // and 5 sum to 9 and come before a single 5.
                    int somaProvider = 0;
                    int somaT1 = 0;
                    for (Integer value : provider.getRatings().values()) somaProvider += value;
                    for (Integer value : t1.getRatings().values()) somaT1 += value;

                    return Integer.compare(somaT1, somaProvider);
                }
            }
        });
    }


}
