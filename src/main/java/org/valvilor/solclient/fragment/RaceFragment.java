/*
 * Hosts a Google map for a sailing race, stacks drawing layers and overlay views on it, and feeds
 * them own-boat, weather, race and detailed-map updates from a SolManager, while also letting the
 * user send a course change. onCreateView inflates the layout, adds a child SupportMapFragment
 * when no map exists yet, finds the manager and wires the course-type spinner, the buttons and the
 * weather slider. onStart asks for the map asynchronously, and onMapReady builds every layer and
 * overlay, registers them as listeners and pushes the state the manager already holds. onStop
 * unregisters the same listeners. The layer, overlay and location-source fields stay null until
 * onMapReady, so selecting a boat, toggling a mode, moving the slider or sending a course all need
 * the map to be ready first.
 */
package org.valvilor.solclient.fragment;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

import org.valvilor.calc.Position;
import org.valvilor.dto.Boat;
import org.valvilor.dto.CourseType;
import org.valvilor.dto.MyBoat;
import org.valvilor.mgr.SolManager;
import org.valvilor.mgr.event.DetailedBoatMapUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateEvent;
import org.valvilor.mgr.event.MyBoatUpdateListener;
import org.valvilor.mgr.event.RaceUpdateEvent;
import org.valvilor.mgr.event.WeatherDataUpdateEvent;
import org.valvilor.mgr.event.WeatherDataUpdateListener;
import org.valvilor.solclient.BoatLocationSource;
import org.valvilor.solclient.R;
import org.valvilor.solclient.RaceActivity;
import org.valvilor.solclient.properties.SettingsUtils;
import org.valvilor.solclient.solmap.BoatMapLayer;
import org.valvilor.solclient.solmap.MeasureLayer;
import org.valvilor.solclient.solmap.RaceCourseLayer;
import org.valvilor.solclient.solmap.RaceUpdateLayer;
import org.valvilor.solclient.solmap.SolMapLayer;
import org.valvilor.solclient.solmap.SteerBoatLayer;
import org.valvilor.solclient.solmap.WeatherLayer;
import org.valvilor.solclient.view.PositionInfoView;
import org.valvilor.solclient.view.SailPolarDiagram;

/**
 * Listens for own-boat and weather updates to refill the text panel and show a toast, and receives
 * the map from the child map fragment; steer and measure modes are kept as two separate toggle
 * flags.
 */
public class RaceFragment extends Fragment implements MyBoatUpdateListener,
        WeatherDataUpdateListener, OnMapReadyCallback {
    private Logger log = Logger.getLogger(this.getClass().getName());
    /**
     * Assigned only when onCreateView runs with no map yet; onStart does nothing until it is set.
     */
    private SupportMapFragment mapFragment;
    /**
     * Stays null until onMapReady, which is also how onCreateView decides whether a new map
     * fragment is needed.
     */
    private GoogleMap map = null;
    /**
     * Each layer below is built in onMapReady against the same map and stays null before that.
     */
    private SolMapLayer solMapLayer;
    private WeatherLayer weatherLayer;
    private BoatMapLayer boatMapLayer;
    private RaceCourseLayer raceCourseLayer;
    private RaceUpdateLayer raceUpdateLayer;
    private SteerBoatLayer steerBoatLayer;
    private MeasureLayer measureLayer;
    /**
     * Installed as the map's location source; it gets own-boat updates and is told about each
     * course sent from changeCourse.
     */
    private BoatLocationSource boatLocationSource;
    /**
     * Comes from setManager or, failing that, from a RaceActivity host; onCreateView uses it at
     * once, so one of the two must supply it.
     */
    private SolManager solManager;
    /**
     * Toggled only by activateSteerMode; changeCourse switches it back off after sending a course.
     */
    private boolean steerModeOn = false;
    private boolean measureModeOn = false;
    /**
     * Set at the very end of onMapReady so later starts do not request the map again.
     */
    private boolean mapInitiated = false;
    private SailPolarDiagram polarDiagram;
    private PositionInfoView positionInfo;

    /**
     * Must be called before onCreateView when the host activity is not a RaceActivity, or the
     * tile-radius call there has no manager to use.
     */
    public void setManager(SolManager sMgr) {
        solManager = sMgr;
    }

    @Override
    public void onStart() {
        log.info("onStart: " + this);
        super.onStart();
        // Before the view and map fragment exist there is nothing to wire. On the first start the
        // layers are still unset here, and onMapReady calls startListening again once they exist.
        if (getView() != null && mapFragment != null) {
            if (!mapInitiated) {
                mapFragment.getMapAsync(this);
            }
            startListening();
        }
    }

    @Override
    public void onDestroy() {
        log.info("onDestroy: " + this);
        super.onDestroy();
    }

    /**
     * Listeners are removed before the superclass stops, so no update reaches the layers once the
     * fragment is stopped.
     */
    @Override
    public void onStop() {
        log.info("onStop: " + this);
        stopListening();
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("onCreate: " + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.info("onCreateView: " + this);
        View view = inflater.inflate(R.layout.race_map_fragment, container, false);
        // A map fragment is created and swapped into the mapLayout container only while no map has
        // been delivered; a later view creation keeps the existing one.
        if (map == null) {
            log.info("Creating new Map...");
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.mapLayout, mapFragment).commit();
        }

        if (solManager == null) {
            if (getActivity() instanceof RaceActivity) {
                solManager = ((RaceActivity) getActivity()).getSolManager();
            }
        }

        // The tile radius setting is read each time the view is created, so a changed setting
        // takes effect on the next view creation.
        solManager.setDetailedMapTileRadius(SettingsUtils.getMapTileRadius());

        // setup drop-down
        Spinner spinner = (Spinner) view.findViewById(R.id.cTypeSpinner);
        // The spinner lists every CourseType constant in declaration order; changeCourse and
        // setChangeSteerBearing both read its selected item.
        ArrayAdapter<CourseType> adapter = new ArrayAdapter<CourseType>(getActivity(),
                android.R.layout.simple_list_item_1, CourseType.values());
        spinner.setAdapter(adapter);

        initializeButtons(view);
        initiateWeatherBar(view);

        return view;
    }

    /**
     * Passes straight to the race update layer, which exists only after onMapReady.
     */
    public void selectBoat(Boat boat) {
        raceUpdateLayer.selectBoat(boat);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Set map type
        map.setMapType(SettingsUtils.getMapType());
        // check required permission
        if (ContextCompat.checkSelfPermission(getActivity(), ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setTrafficEnabled(false);
        // The map's my-location layer takes its position from this boat-driven source instead of
        // the device.
        boatLocationSource = new BoatLocationSource();
        map.setLocationSource(boatLocationSource);

        solMapLayer = new SolMapLayer(map);

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        // Layer sizes are passed in density-independent pixels, so 1080 px at density 2.625 gives
        // 411.4 dp.
        float dpHeight = dm.heightPixels / dm.density;
        float dpWidth = dm.widthPixels / dm.density;
        weatherLayer = new WeatherLayer(map, dpWidth, dpHeight);
        weatherLayer.setRaceCrossesDateLine(solManager.isRaceCrossingDateLine());
        // Drawable ids are looked up by resource name at run time; getIdentifier returns 0 when no
        // drawable has that name.
        raceCourseLayer = new RaceCourseLayer(map, solManager.getRaceDetails(),
                getResources().getIdentifier("bullet_red", "drawable", getActivity().getPackageName()),
                getResources().getIdentifier("bullet_green", "drawable", getActivity().getPackageName()));
        boatMapLayer = new BoatMapLayer(map, solManager.getRaceDetails().getBoatPolarData(), solManager.getCommands(),
                getResources().getIdentifier("bullet_orange", "drawable", getActivity().getPackageName()),
                getResources().getIdentifier("myposition", "drawable", getActivity().getPackageName()),
                solManager.isRaceCrossingDateLine());
        steerBoatLayer = new SteerBoatLayer(map, solManager.getMyBoat(), this);
        measureLayer = new MeasureLayer(map, solManager, getResources().getIdentifier("bullet_red", "drawable", getActivity().getPackageName()));
        raceUpdateLayer = new RaceUpdateLayer(map, solManager, getResources().getIdentifier("ruby", "drawable", getActivity().getPackageName()));

        MyBoat boat = solManager.getMyBoat();

        // Starts centred on the own boat at zoom level 8, before any update arrives.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(boat.getLatitude(), boat.getLongitude()), 8));

        // Add polar diagram and position info overlays
        FrameLayout mapLayout = (FrameLayout) getView().findViewById(R.id.mapLayout);

        // Both overlays fill the map container and are added after the map fragment, so they are
        // drawn above it, the position info above the polar diagram.
        polarDiagram = new SailPolarDiagram(getActivity());
        mapLayout.addView(polarDiagram, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        positionInfo = new PositionInfoView(getActivity());
        mapLayout.addView(positionInfo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        polarDiagram.setPolarData(solManager.getRaceDetails().getBoatPolarData());
        // Listeners are registered before the current state is pushed below.
        startListening();
        // The new layers would wait for the next periodic update (boat 20 s, race 60 s), so they
        // get the state already loaded at once.
        MyBoatUpdateEvent boatEvent = new MyBoatUpdateEvent(boat);
        raceCourseLayer.myBoatWasUpdated(boatEvent);
        boatMapLayer.myBoatWasUpdated(boatEvent);
        myBoatWasUpdated(boatEvent);
        // The detailed boat map and the race update may not be loaded yet, in which case their
        // layers wait for the first regular event.
        if (solManager.getDetailedBoatMap() != null) {
            solMapLayer.detailedBoatMapWasUpdated(new DetailedBoatMapUpdateEvent(solManager.getDetailedBoatMap(), boat,
                    solManager.isRaceCrossingDateLine()));
        }
        if (solManager.getRaceUpdate() != null) {
            raceUpdateLayer.raceWasUpdated(new RaceUpdateEvent(solManager.getRaceUpdate(), boat));
        }
        log.info("Map initialized");
        // Set last so that onStart asks again if the method fails partway.
        mapInitiated = true;
    }

    /**
     * Registers each layer for the event type it draws; this fragment joins both the weather and
     * own-boat lists, and the weather layer's time updater is started only once the layer exists.
     */
    private void startListening() {
        solManager.addDetailedBoatMapUpdateListener(solMapLayer);
        solManager.addWeatherDataUpdateListener(weatherLayer);
        solManager.addWeatherDataUpdateListener(boatMapLayer);
        solManager.addWeatherDataUpdateListener(this, false);
        solManager.addRaceUpdateListener(raceUpdateLayer);
        solManager.addMyBoatUpdateListener(boatLocationSource);
        solManager.addMyBoatUpdateListener(solMapLayer);
        solManager.addMyBoatUpdateListener(raceCourseLayer);
        solManager.addMyBoatUpdateListener(boatMapLayer);
        solManager.addMyBoatUpdateListener(steerBoatLayer);
        solManager.addMyBoatUpdateListener(this);
        if (weatherLayer != null) {
            weatherLayer.startTimeUpdater();
        }
    }

    /**
     * Mirrors startListening listener by listener, so each registration there has its removal
     * here.
     */
    private void stopListening() {
        solManager.removeDetailedBoatMapUpdateListener(solMapLayer);
        solManager.removeWeatherDataUpdateListener(weatherLayer);
        solManager.removeWeatherDataUpdateListener(boatMapLayer);
        solManager.removeWeatherDataUpdateListener(this);
        solManager.removeRaceUpdateListener(raceUpdateLayer);
        solManager.removeMyBoatUpdateListener(boatLocationSource);
        solManager.removeMyBoatUpdateListener(solMapLayer);
        solManager.removeMyBoatUpdateListener(raceCourseLayer);
        solManager.removeMyBoatUpdateListener(boatMapLayer);
        solManager.removeMyBoatUpdateListener(steerBoatLayer);
        solManager.removeMyBoatUpdateListener(this);
        if (weatherLayer != null) {
            weatherLayer.stopTimeUpdater();
        }
    }

    private void initiateWeatherBar(View view) {
        SeekBar weatherSeekBar = (SeekBar) view.findViewById(R.id.weatherSeekBar);
        // One slider step is one second: with a 48-hour setting the maximum is 48 × 3600 = 172800.
        weatherSeekBar.setMax(SettingsUtils.getMaxWeatherTime() * 3600);
        weatherSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags move the weather time; progress is in seconds and is
                        // turned into milliseconds, so 5400 becomes 5,400,000.
                        if (fromUser) {
                            updateWeatherLayerTime(progress * 1000);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    }

    /**
     * Steer, send and measure buttons each delegate to the public method of the same purpose,
     * passing the clicked view.
     */
    private void initializeButtons(View view) {
        ImageButton imgButton = (ImageButton) view.findViewById(R.id.steerBtn);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateSteerMode(v);
            }
        });

        Button button = (Button) view.findViewById(R.id.sendButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCourse(v);
            }
        });

        imgButton = (ImageButton) view.findViewById(R.id.measureBtn);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateMeasureMode(v);
            }
        });

    }

    /**
     * Takes the offset in milliseconds from the weather base time, shows it in hours (5,400,000 ms
     * shows as 1.50h) and moves the weather and measure layers together; the hour label uses the
     * device locale's number symbols.
     */
    private void updateWeatherLayerTime(long delta) {
        DecimalFormat df = new DecimalFormat("#,###,###,##0.00");
        setTextViewText((TextView) getView().findViewById(R.id.sliderTime), df.format(delta / 3600000.D) + "h");
        // At zero both layers go back to their base time instead of getting a zero delta.
        if (delta == 0) {
            weatherLayer.resetTimeToBaseTime();
            measureLayer.resetTimeToBaseTime();
        } else {
            weatherLayer.setTimeDelta(delta);
            measureLayer.setTimeDelta(delta);
        }

    }


    /**
     * Empty or non-numeric text sends nothing, and the command is sent before the location source
     * is told. Server time is read before the command is sent.
     */
    public void changeCourse(View v) {
        EditText text = (EditText) getView().findViewById(R.id.courseValueText);
        Spinner spin = (Spinner) getView().findViewById(R.id.cTypeSpinner);
        CourseType cType = (CourseType) spin.getSelectedItem();
        double course;
        try {
            course = Double.valueOf(text.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // Server time is taken before the command goes out, so the location source gets the time
        // the change was requested.
        Date time = solManager.getServerTime();
        solManager.changeCourse(0, course,
                cType);
        boatLocationSource.courseChanged(course, cType, time);
        // Sending a course leaves steer mode by toggling it, which hides the overlays and
        // reactivates the race update layer.
        if (steerModeOn) {
            activateSteerMode(null);
        }
    }

    /**
     * Each call flips the mode; the view argument is not read, so changeCourse passes null.
     */
    public void activateSteerMode(View v) {
        steerModeOn = !steerModeOn;
        log.info("Activate steer mode!!! " + steerModeOn);
        // In steer mode the steer layer and both overlays are shown and the race update layer is
        // turned off; leaving reverses all four.
        if (steerModeOn) {
            steerBoatLayer.activate();
            raceUpdateLayer.deactivate();
            polarDiagram.show();
            positionInfo.show();
        } else {
            polarDiagram.hide();
            positionInfo.hide();
            steerBoatLayer.deactivate();
            raceUpdateLayer.activate();
        }
    }

    /**
     * Flips measure mode, swapping the measure layer and the race update layer between active and
     * inactive.
     */
    public void activateMeasureMode(View v) {
        measureModeOn = !measureModeOn;
        log.info("Activate measure mode!!! " + measureModeOn);
        if (measureModeOn) {
            measureLayer.activate();
            raceUpdateLayer.deactivate();
        } else {
            measureLayer.deactivate();
            raceUpdateLayer.activate();
        }
    }


    /**
     * Receives a proposed course together with the boat and pointer position, refreshes both
     * overlays and writes the value into the course field in the unit of the selected course type.
     */
    public void setChangeSteerBearing(double newCourse, MyBoat boat, Position mousePosition) {
        // US symbols give a dot as decimal separator, which Double.valueOf in changeCourse can
        // read back.
        DecimalFormat df = new DecimalFormat("#,###,###,##0.00", new DecimalFormatSymbols(Locale.US));

        Spinner spin = (Spinner) getView().findViewById(R.id.cTypeSpinner);
        CourseType cType = (CourseType) spin.getSelectedItem();

        polarDiagram.setCourseAndTwd(newCourse, boat, solManager.getRaceDetails().getCourse());
        positionInfo.setUpdatedData(weatherLayer.getShowTime(), boat, solManager.getWeatherData(), mousePosition);

        double newValue = newCourse;
        // For true wind angle the value is wind direction minus course, folded into -180..180:
        // wind 30 and course 350 give -320, which becomes 40.
        if (cType.equals(CourseType.twa)) {
            newValue = boat.getTrueWindDirectionDeg() - newCourse;

            if (newValue > 180) {
                newValue -= 360;
            }
            if (newValue < -180) {
                newValue += 360;
            }
        } else if (newCourse < 0) {
            newValue = 360 + newCourse;
        }


        final String text = df.format(newValue);
        // The text field is set through the main looper, since the view may only be changed on the
        // UI thread.
        Handler mainHandler = new Handler(getActivity().getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                EditText editText = (EditText) getView().findViewById(R.id.courseValueText);
                editText.setText(text);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Refills the status text fields from the updated boat; onMapReady also calls it once directly
     * with the already loaded boat.
     */
    @Override
    public void myBoatWasUpdated(MyBoatUpdateEvent e) {
        final MyBoat boat = e.getMyBoat();
        // Boat updates are applied on the main looper. An update under way when the fragment is
        // detached still arrives here.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            @SuppressLint("SimpleDateFormat")
            public void run() {
                // The view is looked up again inside the posted task, because it may be gone by
                // the time the task runs.
                if (getView() != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    DecimalFormat df = new DecimalFormat("#,###,###,##0.00", new DecimalFormatSymbols(Locale.US));
                    // The time shown is the device clock at update time, not a time taken from the
                    // boat.
                    setTextViewText((TextView) getView().findViewById(R.id.timeText), sdf.format((new Date())));
                    setTextViewText((TextView) getView().findViewById(R.id.posText), String.valueOf(boat.getRanking()));
                    setTextViewText((TextView) getView().findViewById(R.id.courseText), df.format(boat.getCourse()));
                    setTextViewText((TextView) getView().findViewById(R.id.speedText), df.format(boat.getSpeedOverGround()));
                    setTextViewText((TextView) getView().findViewById(R.id.twaText), df.format(boat.getTrueWindAngleDeg()));
                    setTextViewText((TextView) getView().findViewById(R.id.twdText), df.format(boat.getTrueWindDirectionDeg()));
                    // Dividing by the number of metres per second in one knot shows 5.144444 as
                    // 10.00.
                    setTextViewText((TextView) getView().findViewById(R.id.twsText), df.format(boat.getTrueWindSpeed() / 0.514444444D));
                    // Efficiency is scaled to percent and truncated, so 0.876 shows as 87%.
                    setTextViewText((TextView) getView().findViewById(R.id.perfText), ((int) (boat.getEfficiency() * 100)) + "%");
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Sets the text from a character array covering the whole string.
     */
    private void setTextViewText(TextView textView, String text) {
        textView.setText(text.toCharArray(), 0, text.length());
    }


    /**
     * Shows the weather data's last-updated time as a long toast, formatted in the device locale,
     * posted to the main looper.
     */
    @Override
    public void weatherDataWasUpdated(WeatherDataUpdateEvent e) {
        final Date date = e.getWeatherData().getLastUpdated();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Once the fragment is detached there is nothing to show the toast in.
                if (getActivity() != null) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            "Weather was updated: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        };
        mainHandler.post(runnable);
    }

}
