/*
 * Builds a settings screen whose widgets take their starting state from SettingsUtils and write
 * each user change straight back to it. onCreateView inflates the layout and hands it to
 * initSettings, which wires a map-type spinner, a contour switch and four seek bars. Each seek bar
 * works in small integer positions, so paired slider-to-value and value-to-slider helpers
 * translate between positions and stored values in both directions. The fragment keeps no settings
 * of its own; SettingsUtils is the shared state, and the text labels beside some bars are
 * refreshed whenever their value changes.
 */
package org.valvilor.solclient.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.logging.Logger;

import org.valvilor.solclient.R;
import org.valvilor.solclient.properties.SettingsUtils;

public class SettingsFragment extends Fragment {
    
    private static Logger log=Logger.getLogger(SettingsFragment.class.getName());
    /**
     * Contour and arrow densities are centred on the SettingsUtils defaults and move up to half a
     * spread either side, so a spread of 30 allows plus or minus 15.
     */
    private static final int DEFUALT_CONTOUR_VALUE = SettingsUtils.DEFAULT_WX_CONTOUR_DENSITY;
    private static final int CONTOUR_SPREAD = 30;
    private static final int DEFUALT_ARROW_VALUE = SettingsUtils.DEFAULT_WX_ARROW_DENSITY;
    private static final int ARROW_SPREAD = 30;
    /**
     * Smallest max weather time; each slider step doubles it.
     */
    private static final int WEATHER_TIME_BASE = 6;
    
    /**
     * Spinner entries; their declared order sets each entry's adapter position, while the codes
     * actually stored come from the conversion methods below.
     */
    private enum MapType {
        Hybrid,
        None,
        Normal,
        Satelite,
        Terrain;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    public SettingsFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initSettings(view);
        return view;
    }

    private int contourFromSliderToValue(int progress) {
        // Each slider step lowers the value by 3 (0.1 of 30): progress 0 gives default+15, 5 gives
        // the default, and 10 gives default-15, so moving the slider right gives a smaller density
        // number.
        return Math.round(DEFUALT_CONTOUR_VALUE+CONTOUR_SPREAD/2-(progress*0.1f*CONTOUR_SPREAD));
    }

    private int contourFromValueToSlider(int value) {
        log.info("Contour value: "+value);
        // Inverts contourFromSliderToValue, rounded to the nearest position: for value =
        // default-6, (-6-15)/-3 = 7. Values beyond default plus or minus 15 give positions outside
        // 0..10, which setProgress clamps to the bar's range.
        int prog=Math.round((value-DEFUALT_CONTOUR_VALUE-(CONTOUR_SPREAD/2f))/(CONTOUR_SPREAD/-10f));
        log.info("Contour slider: "+prog);
        return prog;
    }
    
    private static int weatherTimeFromSliderToValue(int progress) {
        // Computes 6 * 2^progress, so positions 0..4 give 6, 12, 24, 48, 96.
        return (int)(WEATHER_TIME_BASE*Math.pow(2, progress));
    }
    
    private static int weatherTimeFromValueToSlider(int value) {
        // Reverses the doubling with log base 2 of value/6; value/6 is integer division and the
        // cast truncates, so 48 gives 8 and then 3, while 30 gives 5, then 2.32, then position 2.
        return (int)(Math.log(value/WEATHER_TIME_BASE)/Math.log(2));
    }
    
    private int arrowFromSliderToValue(int progress) {
        // Same mapping as the contour bar but centred on the arrow default: progress 2 gives
        // default+15-6 = default+9.
        return Math.round(DEFUALT_ARROW_VALUE+ARROW_SPREAD/2-(progress*0.1f*ARROW_SPREAD));
    }

    private int arrowFromValueToSlider(int value) {
        log.info("Arrow value: "+value);
        // Inverse of arrowFromSliderToValue, rounded to the nearest position: value = default+9
        // gives (9-15)/-3 = 2.
        int prog=Math.round((value-DEFUALT_ARROW_VALUE-(ARROW_SPREAD/2f))/(ARROW_SPREAD/-10f));
        log.info("Arrow slider: "+prog);
        return prog;
    }
    
    private int tileFromSliderToValue(int progress) {
        // Positions 0..5 on a bar with max 5 map to radius 1..6, so a radius below 1 cannot be
        // picked.
        return progress+1;
    }
    
    private int tileFromValueToSlider(int value) {
        return value-1;
    }
    
    private int polyFromSliderToValue(int progress) {
        // Offsets by 500, so the 0..1000 bar covers 500..1500 polylines.
        return progress+500;
    }
    
    private int polyFromValueToSlider(int value) {
        return value-500;
    }
    
    private void initSettings(View view) {
        Spinner spinner=(Spinner)view.findViewById(R.id.setting_mapTypeSpinner);
        
        // The adapter is built over MapType.values(), so an item's position equals its enum
        // ordinal, which the setSelection call below relies on.
        final ArrayAdapter<MapType> adapter = new ArrayAdapter<MapType>(getActivity(), android.R.layout.simple_list_item_1, MapType.values());
        spinner.setAdapter(adapter);
        // Translates the stored integer code to its enum and selects that entry by ordinal; an
        // unrecognised code shows as Normal.
        spinner.setSelection(convertGoogleToMapType(SettingsUtils.getMapType()).ordinal());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                MapType type=adapter.getItem(position);
                // Stores the picked entry's integer code, not its position, because positions
                // follow the enum order.
                SettingsUtils.setMapType(convertMapTypeToGoogle(type));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        
        SeekBar weatherTimes=(SeekBar)view.findViewById(R.id.settingsWeatherTimeSeek);
        weatherTimes.setEnabled(true);
        // Five positions, 0..4, giving max weather times of 6 to 96 through
        // weatherTimeFromSliderToValue.
        weatherTimes.setMax(4);
        weatherTimes.setProgress(weatherTimeFromValueToSlider(SettingsUtils.getMaxWeatherTime()));
        ((TextView)view.findViewById(R.id.settings_max_time_label)).setText(String.valueOf(SettingsUtils.getMaxWeatherTime()));
        
        weatherTimes.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only user drags are saved; progress set from code, including clamped values,
                // never rewrites the stored setting.
                if (fromUser) {
                    int nValue=weatherTimeFromSliderToValue(progress);
                    SettingsUtils.setMaxWeatherTime(nValue);
                    ((TextView)getView().findViewById(R.id.settings_max_time_label)).setText(String.valueOf(nValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        
        final SeekBar contour=(SeekBar)view.findViewById(R.id.setting_contourDensity);
        // The bar starts disabled when contours are off; the switch below toggles it.
        contour.setEnabled(SettingsUtils.getUseWXContour());
        contour.setMax(10);
        contour.setProgress(contourFromValueToSlider(SettingsUtils.getWxContourDensity()));
        contour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser) {
                    int nValue=contourFromSliderToValue(progress);
                    SettingsUtils.setWxContourDensity(nValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        Switch switchContour=(Switch)view.findViewById(R.id.setting_useWxContour);
        // The checked state is set before the listener is attached, so restoring it does not call
        // setUseWXContour.
        switchContour.setChecked(SettingsUtils.getUseWXContour());
        switchContour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsUtils.setUseWXContour(isChecked);
                // Keeps the density bar usable only while contours are on; turning them off leaves
                // the stored density as it was.
                contour.setEnabled(isChecked);
            }
        });
        
        final SeekBar arrow=(SeekBar)view.findViewById(R.id.setting_arrowDensity);
        arrow.setMax(10);
        arrow.setProgress(arrowFromValueToSlider(SettingsUtils.getWxArrowDensity()));
        arrow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser) {
                    int nValue=arrowFromSliderToValue(progress);
                    SettingsUtils.setWxArrowDensity(nValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        LinearLayout traceLayout=(LinearLayout)view.findViewById(R.id.setting_traceLayout);
        // INVISIBLE hides the trace controls but keeps their space in the layout.
        traceLayout.setVisibility(View.INVISIBLE);
        
        SeekBar tileSeek=(SeekBar)view.findViewById(R.id.settings_tile_radius);
        tileSeek.setMax(5);
        tileSeek.setProgress(tileFromValueToSlider(SettingsUtils.getMapTileRadius()));
        ((TextView)view.findViewById(R.id.settings_tile_radius_label)).setText(String.valueOf(SettingsUtils.getMapTileRadius()));
        tileSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser) {
                    // The label is found through the fragment's root view and shows the stored
                    // radius, not the slider position.
                    int nValue=tileFromSliderToValue(progress);
                    SettingsUtils.setMapTileRadius(nValue);
                    ((TextView)getView().findViewById(R.id.settings_tile_radius_label)).setText(String.valueOf(nValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        
        SeekBar polySeek=(SeekBar)view.findViewById(R.id.settings_max_polylines);
        polySeek.setMax(1000);
        // A stored maximum below 500 gives a negative position, which setProgress clamps to 0.
        polySeek.setProgress(polyFromValueToSlider(SettingsUtils.getMapPolylineMax()));
        ((TextView)view.findViewById(R.id.settings_max_polylines_label)).setText(String.valueOf(SettingsUtils.getMapPolylineMax()));
        polySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser) {
                    int nValue=polyFromSliderToValue(progress);
                    SettingsUtils.setMapPolylineMax(nValue);
                    ((TextView)getView().findViewById(R.id.settings_max_polylines_label)).setText(String.valueOf(nValue));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Maps each entry to the integer code SettingsUtils stores: None 0, Normal 1, Satelite 2,
     * Terrain 3, Hybrid 4.
     */
    private int convertMapTypeToGoogle(MapType type) {
        switch (type) {
        case None:
            return 0;
        case Normal:
            return 1;
        case Satelite:
            return 2;
        case Terrain:
            return 3;
        case Hybrid:
            return 4;
        default:        
            return 1;
        }
    }
    
    /**
     * Reverse of convertMapTypeToGoogle for codes 0..4; any other code falls back to Normal, so 7
     * selects the Normal entry.
     */
    private MapType convertGoogleToMapType(int t) {
        switch (t) {
        case 0:
            return MapType.None;
        case 1:
            return MapType.Normal;
        case 2:
            return MapType.Satelite;
        case 3:
            return MapType.Terrain;
        case 4:
            return MapType.Hybrid;
        default:
            return MapType.Normal;
        }
    }
    
}
