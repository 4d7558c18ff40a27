// Stand-in for the Places API's SupportPlaceAutocompleteFragment: a one-line EditText; on an editor action, "latitude,longitude" is the place picked, other text an error.
package com.google.android.gms.location.places.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportPlaceAutocompleteFragment extends Fragment {

    private static final String NUMBER = "([-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))";
    private static final Pattern LAT_LNG = Pattern.compile("\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + "\\s*");

    private CharSequence hint;
    private EditText searchInput;
    private PlaceSelectionListener listener;

    public SupportPlaceAutocompleteFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchInput = new EditText(inflater.getContext());
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint(hint);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter reports both key down and key up; act on the first only.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    deliver(v.getText().toString());
                }
                return true;
            }
        });
        return searchInput;
    }

    @Override
    public void onDestroyView() {
        searchInput = null;
        super.onDestroyView();
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (searchInput != null) {
            searchInput.setHint(hint);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Google's fragment searches places by name through the Places service, while this stub takes
     * text such as " 48.5 , -3.25 " as a place at those coordinates. It calls onError with
     * CommonStatusCodes.ERROR for any other text, and for a latitude outside [-90, 90] or a
     * longitude outside [-180, 180].
     */
    private void deliver(String text) {
        if (listener == null) {
            return;
        }
        Matcher m = LAT_LNG.matcher(text);
        if (m.matches()) {
            double lat = Double.parseDouble(m.group(1));
            double lng = Double.parseDouble(m.group(2));
            if (lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180) {
                final LatLng latLng = new LatLng(lat, lng);
                listener.onPlaceSelected(new Place() {
                    @Override
                    public LatLng getLatLng() {
                        return latLng;
                    }
                });
                return;
            }
        }
        listener.onError(new Status(CommonStatusCodes.ERROR, "No place for \"" + text + "\": type latitude,longitude"));
    }
}
