// Stand-in for the Google Maps Android API's SupportMapFragment (not rebuilt here): a support-library
// Fragment whose view is an empty FrameLayout and whose GoogleMap keeps what the app gives it; draws
// nothing. Layouts declare it with <fragment android:name="com.google.android.gms.maps.SupportMapFragment" .../>.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (w > 0 && h > 0 && map != null) {
                    map.onMapViewSized();
                }
            }
        };
        map = new GoogleMap(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** The map shown by this fragment; null while the fragment has no view. */
    public GoogleMap getMap() {
        return map;
    }
}
