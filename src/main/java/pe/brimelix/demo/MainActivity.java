/*
 * Runs the whole in-car dashboard as one activity that builds its views in code and routes typed,
 * tapped and spoken commands to seven pages: home, cameras, route map, vehicle, demo map, imported
 * prices and search. Lifecycle callbacks start and stop the collaborators: the wake-word and drive
 * observers, the vehicle link, the camera panel and the local model runtime. render() throws away
 * the current page's views and rebuilds them from fields such as page, showGuide, selectedFuel and
 * searchQuery, and onSaveInstanceState persists those fields. handle() is the central dispatcher.
 * It tries travel shortcuts, address corrections, music, drive commands and then a switch over the
 * parsed command kind, and it can fall back to the local model. Background work runs on two
 * single-thread executors and posts results back with runOnUiThread, where the counters
 * lookupToken and localToken let late results be dropped.
 */
package pe.brimelix.demo;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Overrides the observer callbacks of both services: the voice* methods and driveChanged. It
 * registers with WakeService and DriveService in onResume and detaches in onPause, so registration
 * follows the resumed state.
 */
public final class MainActivity extends Activity implements WakeService.Observer,
		DriveService.Observer {
	/**
	 * These intent extra keys are written by mapIntent and read back by handleMapIntent. OPEN_MAP
	 * must be true for any map handling, and OPEN_GUIDE then chooses guidance over route planning.
	 */
	private static final String OPEN_MAP = "open_map";
	private static final String OPEN_GUIDE = "open_guide";

	/**
	 * ARGB palette shared by every view builder below, passed to text(), bg() and ripple(). In
	 * bg(), a stroke of 0 means no border.
	 */
	private static final int BASE = 0xFF08121E;
	private static final int PANEL = 0xFF0E2232;
	private static final int SURFACE = 0xFF193242;
	private static final int BORDER = 0xFF225064;
	private static final int MINT = 0xFF5FE6C7;
	private static final int AMBER = 0xFFFFCD84;
	private static final int BLUE = 0xFF85C5FF;
	private static final int LIGHT = 0xFFEFF7F8;
	private static final int MUTED = 0xFFA6B8C3;
	/**
	 * These request codes for startActivityForResult are told apart in onActivityResult, so the
	 * two values must stay different from each other.
	 */
	private static final int PRICE_FILE = 4;
	private static final int QWEN_FILE = 5;

	/**
	 * Set while the ChatGPT app or page is launched, so restoreWakeListening does nothing until
	 * onResume clears the flag. A failed launch clears it at once.
	 */
	private boolean handingOffMicrophone;

	/**
	 * True between onResume and onPause. It gates speech output, intent handling, starting wake
	 * listening, the update toast and whether guidance may start.
	 */
	private boolean resumed;

	/**
	 * These permission request codes are matched in onRequestPermissionsResult. A
	 * NOTICE_PERMISSION result matches none of the branches there and returns at the
	 * MIC_PERMISSION check.
	 */
	private static final int MIC_PERMISSION = 2;
	private static final int NOTICE_PERMISSION = 3;
	private static final int OBD_PERMISSION = 6;
	private static final int LOCATION_PERMISSION = 17;
	/**
	 * Every on-screen and spoken number goes through number(), which formats with this locale. The
	 * Google Maps coordinates instead use Locale.ROOT.
	 */
	private static final Locale NUMBER_LOCALE = new Locale("es", "PE");
	/**
	 * Preference key for the recent-search list, stored as a JSON array string with the newest
	 * entry first and at most ten entries (see remember).
	 */
	private static final String SEARCH_HISTORY = "search_history";
	// Gramática cerrada: Qwen solo puede responder con una de estas órdenes.
	private static final String COMMAND_GRAMMAR = "root ::= \"FRONT\" | \"REAR\" | \"LEFT\" | \"RIGHT\" | \"PANORAMA\" | \"MAP\" | \"HOME\" | \"GASOLINA\" | \"GLP\" | \"PROGRESS\" | \"TURN\" | \"MOTOR\" | \"NONE\"";
	/**
	 * The fixed sentence that runQwenTest sends through LocalIntent.classify, so the user can
	 * check that the chosen model maps it to one of the grammar's commands.
	 */
	private static final String TEST_PHRASE = "Enséñame lo que hay junto al espejo del acompañante";

	/**
	 * Place and route data for the demo map. It is also used to restore the saved destination by
	 * name in onCreate.
	 */
	private final DemoData data = new DemoData();
	/**
	 * Place searches, topic lookups, price import and price restore all run one at a time on this
	 * executor. The fuel catalog refresh has its own executor, so it does not queue behind them.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	private final ExecutorService fuelRefresh = Executors.newSingleThreadExecutor();
	/**
	 * The "jarvis-settings" preferences. They hold muted, hands_free, qwen_automatic,
	 * direct_microphone, voice_preset, voice_speed, asked_notice, active_fuel and the search
	 * history.
	 */
	private SharedPreferences preferences;
	private CameraSource cameraSource;
	private VoiceOutput voice;
	private PriceCatalog prices;
	private QwenModel qwen;
	private VehicleLink vehicle;
	/**
	 * qwenChoice is the variant shown in the model dialog and may differ from qwen.active() until
	 * it is activated. qwenImport is the variant waiting for a file-picker result. It is saved in
	 * the instance state so an import survives recreation of the activity.
	 */
	private QwenModel.Variant qwenChoice;
	private QwenModel.Variant qwenImport;
	private UpdatePanel updates;
	private BluetoothDevice obdDevice;
	private ArgosShell shell;
	/**
	 * Only meaningful on the MAP page. When true, render shows the DrivePanel guidance view, and
	 * when false the FuelMapPanel planner.
	 */
	private boolean showGuide;
	private DemoData.Route route;
	private DemoData.Fuel selectedFuel = DemoData.Fuel.GASOLINE;
	private ParkingPanel parking;
	private final ParkingState parkingState = new ParkingState();
	/**
	 * The page that render() draws. It changes only through navigate(), except when onCreate
	 * restores it.
	 */
	private Page page = Page.HOME;
	private boolean muted;
	private boolean cheapest;
	private boolean wide;
	/**
	 * Records whether the current shell was built in landscape. render() rebuilds the shell and
	 * header only when the computed orientation differs from this value.
	 */
	private boolean landscapeDock;
	/**
	 * Set when the microphone permission arrives while the activity is paused. onResume then calls
	 * enableListening(true) instead of merely restoring listening.
	 */
	private boolean enableOnResume;
	/**
	 * Set by cancelLocal when a local answer is cancelled while paused, so onResume re-renders the
	 * search page and shows the "cancelled" status.
	 */
	private boolean refreshSearchOnResume;
	/**
	 * True only while on the camera page entered from MAP. onBackPressed then returns to guidance
	 * or planning instead of HOME.
	 */
	private boolean returnFromCameraToRoute;
	/**
	 * True while this activity's VoiceOutput owns the active playback. It is recomputed in say()
	 * and cleared by cancelAudio and by the playback end callbacks.
	 */
	private boolean speaking;
	/**
	 * True when the last search looked for places rather than a topic. Together with an empty
	 * result, it offers the "Consultar como tema" retry.
	 */
	private boolean locationSearch;
	/**
	 * True while a local model answer for the search page is pending. If it is cancelled,
	 * cancelLocal replaces the search status with a cancellation note.
	 */
	private boolean localAnswer;
	/**
	 * While a probe runs, qwenProbeMessage replaces the model status text in the dialog. Choosing
	 * another variant clears it.
	 */
	private boolean qwenProbing;
	private String qwenProbeMessage = "";
	/**
	 * The last update version announced by toast, so each version is toasted at most once per
	 * activity instance.
	 */
	private String announcedUpdate;
	/**
	 * priceFilter filters the imported-price list. searchQuery mirrors the search box text.
	 * resultQuery is the query whose results are on screen. searchStatus is the status line shown
	 * under them.
	 */
	private String priceFilter = "";
	private String searchQuery = "";
	private String resultQuery = "";
	private String searchStatus = "";
	/**
	 * The latest listening status from WakeService, kept only while hands-free is enabled.
	 * syncVoiceControls matches on its prefixes to choose the indicator state.
	 */
	private String micState = "";
	private List<MapServices.Place> searchPlaces = Collections.emptyList();
	/**
	 * knowledge is the answer shown on the search page. spokenAnswerChars is how many of its
	 * characters have been read aloud, so a continuation request resumes there.
	 */
	private KnowledgeLookup.Answer knowledge;
	private int spokenAnswerChars;
	/**
	 * activeLookup is the running search task. lookupToken changes on every cancellation, and each
	 * task captures it so completeSearch can drop results from older searches.
	 */
	private Future<?> activeLookup;
	private int lookupToken;
	/**
	 * localRequest is the id returned by QwenRuntime.submit, and 0 means nothing is pending.
	 * localToken is bumped on every submit and cancel, so only the newest callback is accepted.
	 */
	private long localRequest;
	private int localToken;
	/**
	 * An elapsedRealtime deadline set by voiceInterrupted. Until it passes, an unrecognised phrase
	 * on the planner is taken as a corrected address. handle() consumes it once.
	 */
	private long addressCorrectionUntil;
	/**
	 * Holds a launch or new intent until onResume, because handling it may navigate and speak,
	 * which needs the activity resumed.
	 */
	private Intent pendingMapIntent;
	/**
	 * The last state pushed by DriveService. It is passed to new guidance and dashboard views so
	 * they start current.
	 */
	private DriveService.State driveState;
	/**
	 * dashboard and roadMap are rebuilt on every render and released by releasePage. fuelMap and
	 * guidance survive renders and are closed only in onDestroy.
	 */
	private TravelDashboard dashboard;
	private FuelMapPanel fuelMap;
	private DrivePanel guidance;
	private RoadMapView roadMap;
	/**
	 * These model-dialog views are non-null only while the dialog is showing. refreshQwenSettings
	 * returns early when qwenStatus is null, and the dismiss listener nulls all of them.
	 */
	private AlertDialog qwenDialog;
	private Button qwenSelect;
	private Button qwenInstall;
	private Button qwenFile;
	private Button qwenActivate;
	private Button qwenTest;
	private TextView qwenStatus;
	/**
	 * Non-null only while the vehicle dialog is open. Vehicle callbacks and errors write to it
	 * after a null check.
	 */
	private TextView vehicleDialogStatus;
	/**
	 * feedback, voiceIndicator, trace, mic and updateAccess belong to the header. They are created
	 * by header() only when the shell is built, so they outlive page renders.
	 */
	private TextView feedback;
	private TextView voiceIndicator;
	/**
	 * The accent last painted on the mic icon. syncVoiceControls rebuilds the icon drawable only
	 * when this or the selected state changes. header() resets it to 0 so a new button is always
	 * painted.
	 */
	private int voiceIndicatorColor;
	private InstrumentHud.VoiceTrace trace;
	private ImageButton mic;
	private Button updateAccess;
	/**
	 * Readout views of the current home or vehicle page. releasePage nulls them, and
	 * updateHomeReadings skips updates while homeLink is null.
	 */
	private InstrumentHud.Speed homeSpeed;
	private TextView homeLink;
	private TextView homeRpm;
	private TextView homeCoolant;
	private TextView homeVoltage;
	private TextView homeLoad;
	private TextView homeRoute;
	private TripFuel homeGas;
	private InstrumentHud.Meter gasMeter;
	private TextView gasSensor;
	private TextView gasRange;
	private TextView gasAmount;

	/**
	 * Builds an intent back to this activity for the map or guidance. CLEAR_TOP with SINGLE_TOP
	 * lets an existing instance receive it through onNewIntent instead of stacking a new activity.
	 */
	static Intent mapIntent(Context context, boolean guide) {
		return new Intent(context, MainActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
			.putExtra(OPEN_MAP, true)
			.putExtra(OPEN_GUIDE, guide);
	}

	/**
	 * Creates the collaborators and restores the saved fields, then renders once. Only on a fresh
	 * start is the launch intent kept for onResume, so a recreated activity does not replay it.
	 * Imported prices are then restored off the main thread.
	 */
	@SuppressWarnings("deprecation")
	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		cameraSource = new CameraSource.Demo(this);
		voice = new VoiceOutput(this);
		preferences = getSharedPreferences("jarvis-settings", MODE_PRIVATE);
		voice.configure(preferences);
		muted = preferences.getBoolean("muted", false);
		prices = new PriceCatalog(this);
		// The callback passed to QwenModel re-renders the model dialog whenever the model's status
		// changes. It does nothing while the dialog is closed.
		qwen = new QwenModel(this, this::refreshQwenSettings);
		qwenChoice = qwen.active();
		vehicle = new VehicleLink(this::vehicleChanged);
		updates = new UpdatePanel(this, this::syncUpdateAccess);
		// A pending model import survives recreation: the variant id is stored only while the file
		// picker is open, and it selects the variant again here.
		if (saved != null) {
			String pendingImport = saved.getString("qwen_import");
			if (pendingImport != null) {
				qwenChoice = QwenModel.Variant.fromId(pendingImport);
				qwenImport = qwenChoice;
			}
			// Missing keys fall back to their defaults. The page name must match a Page constant,
			// because valueOf throws on any other value.
			page = Page.valueOf(saved.getString("page", Page.HOME.name()));
			// Guidance is restored only if DriveService is still active. Otherwise the map opens
			// in planning mode.
			showGuide = saved.getBoolean("show_guide") && DriveService.active();
			parkingState.open(CameraSource.View.valueOf(
				saved.getString("camera", CameraSource.View.REAR.name())));
			parkingState.reverse = saved.getBoolean("reverse_view", parkingState.reverse);
			parkingState.azimuth = saved.getFloat("orbit_azimuth", parkingState.azimuth);
			selectedFuel = DemoData.Fuel.fromSaved(saved.getString("fuel",
				DemoData.Fuel.GASOLINE.name()));
			cheapest = saved.getBoolean("cheapest");
			searchQuery = saved.getString("search", "");
			priceFilter = saved.getString("price_filter", "");
			commandDraft = saved.getString("draft", "");
			// The route is rebuilt from the destination name. An empty or unknown name gives null
			// from findPlace and leaves route unset.
			DemoData.Place destination = data.findPlace(saved.getString("destination", ""));
			if (destination != null) route = data.route(destination);
			message = saved.getString("message", message);
		}
		render();
		if (saved == null) pendingMapIntent = getIntent();
		// prices.restore runs on the network executor after the first render. The result
		// re-renders only if the user is on the prices page and the activity still exists. A read
		// failure is only logged.
		network.execute(() -> {
			try {
				prices.restore();
				runOnUiThread(() -> {
					if (page == Page.PRICES && !isDestroyed()) render();
				});
			} catch (IOException error) {
				Log.w("ArgosPrices", "Could not read the imported prices", error);
			}
		});
	}

	/**
	 * setIntent makes getIntent return the newest intent. The intent is handled now if the
	 * activity is resumed, and otherwise kept for onResume, where it replaces any older pending
	 * one.
	 */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (resumed) handleMapIntent(intent);
		else pendingMapIntent = intent;
	}

	/**
	 * Handles a forwarded assistant command first and then returns. Otherwise OPEN_MAP is
	 * required. Guidance mode wins over planning, and planning may then select a place, apply a
	 * fuel filter and look up an address, in that order.
	 */
	@SuppressWarnings("deprecation")
	private void handleMapIntent(Intent intent) {
		if (intent == null) return;
		String command = ArgosAssistantSession.takeCommand(intent);
		if (command != null) {
			handle(command);
			return;
		}
		if (!intent.getBooleanExtra(OPEN_MAP, false)) return;
		if (intent.getBooleanExtra(OPEN_GUIDE, false)) {
			openGuidance();
			return;
		}
		openMapPlanning();
		String destinationName = intent.getStringExtra("destination_name");
		// Missing coordinates default to NaN. Math.abs(NaN) <= 90 is false, so a name without
		// coordinates, or a value out of range such as a latitude of 95, selects no place.
		double latitude = intent.getDoubleExtra("latitude", Double.NaN);
		double longitude = intent.getDoubleExtra("longitude", Double.NaN);
		if (destinationName != null && Math.abs(latitude) <= 90d && Math.abs(longitude) <= 180d) {
			fuelMap().selectPlace(new MapServices.Place(destinationName,
				new FuelDirectory.Point(latitude, longitude)));
		}
		String mapFilter = intent.getStringExtra("filter");
		String product = intent.getStringExtra("product");
		if (mapFilter != null || product != null) {
			FuelDirectory.Product mapProduct = null;
			// Matches the product extra against the enum names exactly. A null or unknown product
			// leaves mapProduct null, which is still passed on together with the filter.
			for (FuelDirectory.Product option : FuelDirectory.Product.values()) {
				if (option.name().equals(product)) mapProduct = option;
			}
			fuelMap().showFuel(mapProduct, intent.getBooleanExtra("cheapest", false), mapFilter, false);
		}
		String address = intent.getStringExtra("address");
		if (address != null && !address.trim().isEmpty()) {
			fuelMap().findAddress(address, intent.getBooleanExtra("drive", false));
		}
	}

	/**
	 * saveDraft runs first so the search box's live text reaches searchQuery before it is written
	 * to the bundle.
	 */
	@Override protected void onSaveInstanceState(Bundle state) {
		saveDraft();
		if (qwenImport != null) state.putString("qwen_import", qwenImport.id);
		state.putString("page", page.name());
		state.putBoolean("show_guide", showGuide);
		state.putString("camera", parkingState.view.name());
		state.putBoolean("reverse_view", parkingState.reverse);
		state.putFloat("orbit_azimuth", parkingState.azimuth);
		state.putString("fuel", selectedFuel.name());
		state.putBoolean("cheapest", cheapest);
		state.putString("search", searchQuery);
		state.putString("price_filter", priceFilter);
		state.putString("message", message);
		state.putString("draft", commandDraft);
		if (route != null) state.putString("destination", route.destination.name);
		super.onSaveInstanceState(state);
	}

	/**
	 * render() recomputes wide and landscape from the new configuration and rebuilds the shell
	 * when the orientation changes.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		render();
	}

	/**
	 * resumed is set before anything that speaks, handles intents or restarts listening, because
	 * those checks read it. The observers attach before the pending intent is handled, the pending
	 * intent is consumed exactly once, and a wake command forwarded while paused runs last, after
	 * listening state is settled.
	 */
	@Override protected void onResume() {
		super.onResume();
		resumed = true;
		if (refreshSearchOnResume && page == Page.SEARCH) render();
		refreshSearchOnResume = false;
		handingOffMicrophone = false;
		syncUpdateAccess();
		updates.onResume();
		checkFuelPublication();
		WakeService.observe(this);
		DriveService.observe(this);
		syncMapPanels();
		Intent mapIntent = pendingMapIntent;
		pendingMapIntent = null;
		handleMapIntent(mapIntent);
		if (parking != null) parking.setActive(true);
		// The last chosen vehicle adapter is reconnected on every resume, because onPause
		// disconnects it. This happens only while the Bluetooth permission is held.
		if (obdDevice != null && hasBluetoothPermission()) vehicle.connect(obdDevice);
		updateHomeReadings();
		if (enableOnResume) {
			enableOnResume = false;
			enableListening(true);
		} else {
			restoreWakeListening();
		}
		String forwardedCommand = WakeService.takeCommand();
		if (forwardedCommand != null) voiceCommand(forwardedCommand);
		if (fuelMap != null) fuelMap.resumeReadyGuidance();
	}

	/**
	 * Reverses onResume. resumed is cleared first, the observers detach, speech and local requests
	 * are cancelled, the model runtime is released, the vehicle disconnects, and the camera and
	 * map animation stop.
	 */
	@Override protected void onPause() {
		resumed = false;
		WakeService.detach(this);
		DriveService.detach(this);
		syncMapPanels();
		cancelAudio();
		cancelLocal();
		QwenRuntime.release();
		vehicle.disconnect();
		if (parking != null) parking.setActive(false);
		if (roadMap != null) roadMap.stopDrive();
		super.onPause();
	}

	/**
	 * Cancels outstanding work before the executors are shut down. shutdownNow interrupts running
	 * tasks, and each UI-thread callback also checks isDestroyed. The page views are released, and
	 * the kept map panels are closed.
	 */
	@Override protected void onDestroy() {
		cancelLookup();
		cancelLocal();
		qwen.close();
		vehicle.close();
		updates.close();
		network.shutdownNow();
		fuelRefresh.shutdownNow();
		voice.close();
		releasePage();
		if (fuelMap != null) fuelMap.close();
		if (guidance != null) guidance.close();
		super.onDestroy();
	}

	/**
	 * Copies the search box text into searchQuery. It is needed before every render and save,
	 * because the box is recreated from that field.
	 */
	private void saveDraft() {
		if (searchBox != null) searchQuery = searchBox.getText().toString();
	}

	/**
	 * Back steps up the page hierarchy. Cameras opened from the map return to guidance or
	 * planning, prices and guidance return to planning, any other page goes HOME, and only HOME
	 * lets the system finish the activity.
	 */
	@Override public void onBackPressed() {
		if (page == Page.CAMERAS && returnFromCameraToRoute) {
			if (DriveService.active()) openGuidance();
			else openMapPlanning();
		} else if (page == Page.PRICES) openMapPlanning();
		else if (page == Page.MAP && showGuide) openMapPlanning();
		else if (page != Page.HOME) navigate(Page.HOME);
		else super.onBackPressed();
	}

	/**
	 * Created on first use and kept across renders, so its selected place, filters and pending
	 * address survive page changes.
	 */
	private FuelMapPanel fuelMap() {
		if (fuelMap == null) fuelMap = new FuelMapPanel(this);
		return fuelMap;
	}

	/**
	 * Skips the refresh when offline or when FuelPublication says no check is due. The refresh
	 * runs on its own executor, and a new catalog reaches the panel only if the panel exists at
	 * that moment. Any failure keeps the saved catalog and is logged.
	 */
	private void checkFuelPublication() {
		if (!RoutePlanner.connected(this)) return;
		FuelPublication publication = new FuelPublication(this);
		if (!publication.shouldCheck()) return;
		fuelRefresh.execute(() -> {
			try {
				FuelDirectory answer = publication.refresh(true);
				if (answer != null) runOnUiThread(() -> {
					if (!isDestroyed() && fuelMap != null) fuelMap.acceptCatalog(answer, false);
				});
			} catch (Exception failure) {
				Log.i("ArgosFuel", "Se mantiene el corte de combustible guardado.");
			}
		});
	}

	/**
	 * Planning mode shows the FuelMapPanel on the MAP page.
	 */
	void openMapPlanning() {
		showGuide = false;
		navigate(Page.MAP);
	}

	/**
	 * Guidance is shown when the service is active, or when a known drive has not finished.
	 * Otherwise the map falls back to planning.
	 */
	void openGuidance() {
		showGuide = DriveService.active() || driveState != null && !driveState.finished;
		navigate(Page.MAP);
	}

	/**
	 * Entry point for other classes to open the imported-price page.
	 */
	void showImportedPrices() {
		navigate(Page.PRICES);
	}

	/**
	 * Stores the state for later renders and forwards it only to views that show it. The guide
	 * panel gets it only while visible. It also refreshes home readings and the keep-screen-on
	 * flag, which depends on whether guidance is active.
	 */
	@Override public void driveChanged(DriveService.State state) {
		driveState = state;
		if (guidance != null && page == Page.MAP && showGuide) guidance.driveChanged(state);
		if (dashboard != null) dashboard.driveChanged(state);
		if (fuelMap != null) fuelMap.setGuideAvailable(DriveService.active());
		updateHomeReadings();
		keepGuideScreenOn();
	}

	/**
	 * The planner panel is active only while resumed, on MAP and not guiding. The dashboard
	 * follows resumed and refreshes its fuel data on every activation.
	 */
	private void syncMapPanels() {
		if (fuelMap != null) fuelMap.setActive(resumed && page == Page.MAP && !showGuide);
		if (dashboard != null) {
			dashboard.setActive(resumed);
			if (resumed) dashboard.refreshFuel();
		}
		keepGuideScreenOn();
	}

	/**
	 * Keeps the screen on for the camera page, or for guidance while the drive service is active,
	 * and only while resumed. Every other case clears the flag.
	 */
	private void keepGuideScreenOn() {
		boolean guideVisible = page == Page.CAMERAS
			|| page == Page.MAP && showGuide && DriveService.active();
		if (resumed && guideVisible) getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Closes the per-render panels and nulls every page-specific view reference. After this,
	 * updateHomeReadings and saveDraft see no stale views.
	 */
	private void releasePage() {
		if (dashboard != null) {
			dashboard.close();
			dashboard = null;
		}
		if (parking != null) {
			parking.close();
			parking = null;
		}
		homeSpeed = null;
		homeRoute = null;
		gasSensor = null;
		homeLoad = null;
		homeVoltage = null;
		homeCoolant = null;
		homeRpm = null;
		homeLink = null;
		gasAmount = null;
		gasRange = null;
		homeGas = null;
		gasMeter = null;
		searchBox = null;
		if (roadMap != null) {
			roadMap.stopDrive();
			roadMap = null;
		}
	}

	/**
	 * Rebuilds the content for the current page. It first remembers the search cursor and saves
	 * the draft, then releases the old views. wide means at least 600 dp. landscape needs width of
	 * at least 480 dp, width greater than height, and height of at least 260 dp: an 800x400 screen
	 * is landscape, but 900x250 is not.
	 */
	private void render() {
		int searchCursor = page == Page.SEARCH && searchBox != null && searchBox.hasFocus()
			? Math.max(0, searchBox.getSelectionStart()) : -1;
		saveDraft();
		releasePage();
		Configuration configuration = getResources().getConfiguration();
		wide = configuration.screenWidthDp >= 600;
		boolean landscape = configuration.screenWidthDp >= 480
			&& configuration.screenWidthDp > configuration.screenHeightDp
			&& configuration.screenHeightDp >= 260;
		// The shell is reused and only its content is cleared. A new shell, and so a new header
		// with new feedback and mic views, is built only on first render or when the orientation
		// flips.
		if (shell != null) shell.content().removeAllViews();
		if (shell == null || landscapeDock != landscape) {
			landscapeDock = landscape;
			shell = new ArgosShell(this, header(), landscape, this::selectTab);
			setContentView(shell);
		}
		shell.showTab(currentTab(), page == Page.MAP || page == Page.DEMO_MAP);
		View view;
		if (page == Page.MAP) {
			// The usable map area subtracts fixed dp allowances that depend on orientation.
			// TravelDashboard.mapWidth then decides how wide the planner or guide view may be.
			int width = configuration.screenWidthDp - (landscape ? 91 : 0);
			int height = configuration.screenHeightDp - (landscape ? 60 : 120);
			View planner;
			int routeWidth = TravelDashboard.mapWidth(width, height);
			if (showGuide) {
				if (guidance == null) guidance = new DrivePanel(this);
				guidance.resize(routeWidth);
				guidance.driveChanged(driveState);
				planner = guidance.view();
			} else {
				FuelMapPanel mapPanel = fuelMap();
				mapPanel.resize(routeWidth);
				planner = mapPanel.view();
			}
			// The last callback reopens the station list. From guidance it first switches to
			// planning, so the stations appear in the planner panel.
			dashboard = new TravelDashboard(this, planner, cameraSource,
				width, height, this::openCamera, () -> {
				if (showGuide) openMapPlanning();
				fuelMap().openStations();
			});
			dashboard.driveChanged(driveState);
			view = dashboard.view();
		} else if (page == Page.CAMERAS) {
			int width = configuration.screenWidthDp - (landscape ? 91 : 0);
			// The cameras get a side-by-side layout only when the screen is wider than tall and
			// the usable width is at least 410 dp.
			parking = new ParkingPanel(this, cameraSource,
				parkingState, configuration.screenWidthDp > configuration.screenHeightDp
					&& width >= 410);
			view = parking.view();
		} else {
			ScrollView scroll = new ScrollView(this);
			view = scroll;
			scroll.setVerticalScrollBarEnabled(false);
			scroll.setClipToPadding(false);
			scroll.setPadding(dp(wide ? 18 : 14), dp(8), dp(wide ? 18 : 14), dp(14));
			switch (page) {
			case HOME:
				scroll.addView(homePage());
				break;
			case VEHICLE:
				scroll.addView(vehiclePage());
				break;
			case DEMO_MAP:
				scroll.addView(mapPage());
				break;
			case PRICES:
				scroll.addView(pricesPage());
				break;
			case SEARCH:
				scroll.addView(searchPage());
				break;
			default:
				break;
			}
		}
		shell.content().addView(view, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A camera panel built while paused stays inactive until onResume activates it.
		if (parking != null) parking.setActive(resumed);
		// Restores the search focus and cursor, clamped to the new text length. Otherwise focus
		// moves to the shell so no stale field keeps the keyboard.
		if (searchCursor >= 0 && searchBox != null) {
			searchBox.requestFocus();
			searchBox.setSelection(Math.min(searchCursor, searchBox.length()));
		} else shell.requestFocus();
		syncMapPanels();
		syncVoiceControls();
		syncUpdateAccess();
	}

	/**
	 * Maps each page to the dock tab that should look selected. Search falls under HOME, and the
	 * demo map, prices and map pages fall under MAP.
	 */
	private ArgosShell.Tab currentTab() {
		switch (page) {
		case VEHICLE:
			return ArgosShell.Tab.VEHICLE;
		case DEMO_MAP:
		case PRICES:
		case MAP:
			return ArgosShell.Tab.MAP;
		case CAMERAS:
			return ArgosShell.Tab.CAMERAS;
		default:
			return ArgosShell.Tab.HOME;
		}
	}

	/**
	 * Re-tapping the selected tab is ignored. From prices, the demo map or search, however, the
	 * same tab still leads back to its main page. The MAP tab opens guidance when a drive is
	 * active.
	 */
	private void selectTab(ArgosShell.Tab target) {
		if (target == currentTab() && page != Page.PRICES && page != Page.DEMO_MAP
			&& page != Page.SEARCH) return;
		switch (target) {
		case HOME:
			navigate(Page.HOME);
			break;
		case CAMERAS:
			navigate(Page.CAMERAS);
			break;
		case MAP:
			if (DriveService.active()) openGuidance();
			else openMapPlanning();
			break;
		case VEHICLE:
			navigate(Page.VEHICLE);
		}
	}

	/**
	 * Builds the top bar: logo, title, voice state indicator, amplitude trace, one-line feedback
	 * text, an update button that stays hidden until an update exists, and the mic, search and
	 * settings actions. It assigns the header fields that syncVoiceControls and syncUpdateAccess
	 * update.
	 */
	private View header() {
		LinearLayout bar = row();
		bar.setBackgroundColor(BASE);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(12), dp(4), dp(10), dp(4));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.ic_argos);
		logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		bar.addView(logo, new LinearLayout.LayoutParams(dp(35), dp(35)));

		LinearLayout identity = column();
		identity.setPadding(dp(8), 0, dp(5), 0);
		TextView title = text("Argos", 20, LIGHT, true);
		title.setSingleLine(true);
		identity.addView(title, full());
		feedback = text("", 12, MUTED, false);
		feedback.setSingleLine(true);
		feedback.setEllipsize(TextUtils.TruncateAt.END);
		feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		LinearLayout status = row();
		status.setGravity(Gravity.CENTER_VERTICAL);
		voiceIndicator = text("", 11, MINT, true);
		voiceIndicator.setTypeface(Typeface.MONOSPACE);
		voiceIndicator.setSingleLine(true);
		voiceIndicator.setPadding(dp(5), 0, dp(5), 0);
		status.addView(voiceIndicator, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		trace = new InstrumentHud.VoiceTrace(this);
		status.addView(trace, gapParams(dp(wide ? 44 : 28), dp(15), 6, 0, 0, 0));
		status.addView(feedback, gapParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
			6, 0, 0, 0));
		((LinearLayout.LayoutParams) feedback.getLayoutParams()).weight = 1f;
		identity.addView(status, full());

		bar.addView(identity, new LinearLayout.LayoutParams(0,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		updateAccess = button("Actualizar", true, updates::show);
		bar.addView(updateAccess, gapParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			dp(48), 0, 0, 6, 0));
		mic = headerAction(ArgosShell.Icon.MIC, "Activar voz", this::toggleMicrophone);
		// Resetting to 0 forces the next syncVoiceControls to paint the icon and background of
		// this new mic button.
		voiceIndicatorColor = 0;
		bar.addView(mic, new LinearLayout.LayoutParams(dp(50), dp(50)));
		bar.addView(headerAction(ArgosShell.Icon.SEARCH, "Buscar o escribir",
			() -> navigate(Page.SEARCH)), gapParams(dp(48), dp(48), 5, 0, 0, 0));
		bar.addView(headerAction(ArgosShell.Icon.SETTINGS, "Ajustes y comandos",
			this::showControls), gapParams(dp(50), dp(50), 6, 0, 0, 0));
		return bar;
	}

	/**
	 * Square icon button with a rounded ripple background. The description is its accessibility
	 * label.
	 */
	private ImageButton headerAction(ArgosShell.Icon icon, String description,
		Runnable action) {
		ImageButton button = new ImageButton(this);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setContentDescription(description);
		button.setImageDrawable(ArgosShell.icon(this, icon, LIGHT, 23));
		button.setBackground(ripple(SURFACE, 14, BORDER));
		button.setOnClickListener(view -> action.run());
		return button;
	}

	/**
	 * The item positions in entries must match the switch cases below, because the listener
	 * receives only the index.
	 */
	private void showControls() {
		String[] entries = {
			"IA local · Qwen3",
			"Vehículo OBD-II",
			"Voz y asistente",
			"Escribir comando",
			"Datos de la radio",
			"Actualizaciones",
			"Mapa de demostración",
			"Música",
		};
		new AlertDialog.Builder(this)
			.setTitle("Ajustes")
			.setItems(entries, (dialog, selected) -> {
				switch (selected) {
				case 0:
					showQwenSettings();
					break;
				case 1:
					showVehicleSettings();
					break;
				case 2:
					showHelp();
					break;
				case 3:
					showCommandEntry();
					break;
				case 4:
					EquipmentInfo.show(this);
					break;
				case 5:
					updates.show();
					break;
				case 6:
					navigate(Page.DEMO_MAP);
					break;
				case 7:
					MusicControls.choosePlayer(this);
					break;
				}
			})
			.setNegativeButton("Cerrar", null)
			.show();
	}

	/**
	 * Shows at most one model dialog at a time. Devices without a supported runtime get an
	 * explanation instead. The view fields are kept while the dialog is open, so model callbacks
	 * can refresh it, and they are nulled on dismiss. Dismissing during a probe cancels it.
	 */
	private void showQwenSettings() {
		if (qwenDialog != null && qwenDialog.isShowing()) return;
		if (!QwenRuntime.available()) {
			new AlertDialog.Builder(this)
				.setTitle("IA local · Qwen3")
				.setMessage("El motor de Qwen requiere Android de 64 bits ARM64 o x86-64. Puedes revisar la arquitectura en Datos de la radio.")
				.setPositiveButton("Cerrar", null)
				.show();
			return;
		}
		LinearLayout layout = column();
		layout.setPadding(dp(20), dp(8), dp(20), dp(12));
		qwenSelect = button("Elegir modelo", true, this::chooseQwenModel);
		layout.addView(qwenSelect, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 0, 0, 9));
		qwenStatus = text("", 15, LIGHT, false);
		qwenStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		layout.addView(qwenStatus, full());
		// The same button starts the download of the chosen variant or, while QwenModel is busy,
		// pauses the download.
		qwenInstall = button("Descargar", true, () -> {
			if (qwen.busy()) qwen.pause();
			else qwen.download(qwenChoice);
		});
		layout.addView(qwenInstall, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 10, 0, 0));
		qwenFile = button("Importar GGUF", false, this::chooseQwenFile);
		layout.addView(qwenFile, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 5, 0, 0));
		Switch automatic = new Switch(this);
		automatic.setText("Interpretar frases nuevas por voz");
		// qwen_automatic defaults to true and is read by localEnabled, which decides whether
		// unrecognised phrases go to the local model.
		automatic.setChecked(preferences.getBoolean("qwen_automatic", true));
		automatic.setOnCheckedChangeListener((button, checked) -> preferences.edit()
			.putBoolean("qwen_automatic", checked)
			.apply());
		layout.addView(automatic, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 7, 0, 0));
		qwenActivate = button("Activar modelo", true, this::activateQwen);
		layout.addView(qwenActivate, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 5, 0, 0));
		qwenTest = button("Probar comprensión", false, this::testQwen);
		layout.addView(qwenTest, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 5, 0, 0));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("IA local · Qwen3")
			.setView(scroll)
			.setPositiveButton("Cerrar", null)
			.create();
		qwenDialog = dialog;
		dialog.setOnDismissListener(instance -> {
			if (qwenProbing) cancelLocal();
			qwenDialog = null;
			qwenStatus = null;
			qwenTest = null;
			qwenActivate = null;
			qwenFile = null;
			qwenInstall = null;
			qwenSelect = null;
		});
		refreshQwenSettings();
		dialog.show();
	}

	/**
	 * Status text precedence is the probe message, then the model's own status, then a default
	 * install hint. Free space is shown in decimal gigabytes with two decimals, e.g. 3 500 000 000
	 * bytes shows as 3.50. It is hidden once the model is ready or while busy.
	 */
	private void refreshQwenSettings() {
		if (qwenStatus == null) return;
		QwenModel.Variant variant = qwenChoice;
		boolean ready = qwen.ready(variant);
		String status = qwenProbeMessage.isEmpty() ? qwen.status(variant)
			: qwenProbeMessage;
		String activeName = qwen.ready() ? qwen.active().label : "sin modelo activo";
		qwenSelect.setText(variant.label + " · " + variant.sizeLabel + "  ▾");
		qwenSelect.setEnabled(!qwen.busy() && !qwenProbing);
		qwenStatus.setText(variant.description + "\nActivo · " + activeName + "\n\n"
			+ (status.isEmpty()
			? (ready ? "Modelo instalado." : "Descarga el modelo o importa " + variant.filename + ".")
			: status)
			+ (ready || qwen.busy() ? ""
			: String.format(NUMBER_LOCALE, "\nEspacio libre · %.2f GB",
			qwen.freeSpace() / 1_000_000_000.0)));
		qwenInstall.setVisibility(ready ? View.GONE : View.VISIBLE);
		qwenInstall.setText(qwen.busy() ? "Pausar instalación"
			: "Descargar · " + variant.sizeLabel);
		qwenFile.setVisibility(ready ? View.GONE : View.VISIBLE);
		qwenFile.setEnabled(!qwen.busy());
		// Activation is offered only for a variant that is installed and differs from the active
		// one. Testing is offered for any installed variant.
		boolean differentModelReady = ready && variant != qwen.active();
		qwenActivate.setVisibility(differentModelReady ? View.VISIBLE : View.GONE);
		qwenActivate.setEnabled(!qwenProbing);
		qwenTest.setVisibility(ready ? View.VISIBLE : View.GONE);
		qwenTest.setEnabled(!qwenProbing);
	}

	/**
	 * Each label shows whether the variant is active or installed. Picking one only changes
	 * qwenChoice, the dialog's subject, and clears the old probe result. The active model changes
	 * only through activateQwen.
	 */
	private void chooseQwenModel() {
		QwenModel.Variant[] variants = QwenModel.Variant.values();
		String[] names = new String[variants.length];
		for (int i = 0; i < variants.length; i++) {
			QwenModel.Variant model = variants[i];
			names[i] = model.label + " · " + model.sizeLabel
				+ (qwen.ready(model) ? model == qwen.active() ? " · activo" : " · instalado" : "");
		}
		new AlertDialog.Builder(this)
			.setTitle("Modelo local")
			.setSingleChoiceItems(names, qwenChoice.ordinal(), (dialog, chosen) -> {
				qwenChoice = variants[chosen];
				qwenProbeMessage = "";
				dialog.dismiss();
				refreshQwenSettings();
			})
			.setNegativeButton("Cerrar", null)
			.show();
	}

	/**
	 * Does nothing while a probe runs or when the variant is not installed. After the memory
	 * check, pending local work is cancelled before activation, and the runtime is released only
	 * when activation succeeds.
	 */
	private void activateQwen() {
		QwenModel.Variant variant = qwenChoice;
		if (!qwen.ready(variant) || qwenProbing) return;
		confirmQwenMemory(variant, "Activar de todos modos", () -> {
			cancelLocal();
			if (!qwen.activate(variant)) return;
			QwenRuntime.release();
			qwenProbeMessage = variant.label + " activo. Puedes probar su comprensión "
				+ "antes de salir.";
			refreshQwenSettings();
		});
	}

	/**
	 * Runs a probe of the chosen variant, after the memory check, without activating it.
	 */
	private void testQwen() {
		QwenModel.Variant variant = qwenChoice;
		if (!qwen.ready(variant) || qwenProbing) return;
		confirmQwenMemory(variant, "Probar de todos modos", () -> runQwenTest(variant));
	}

	/**
	 * Runs the action at once unless Android reports low memory, or the total or available RAM
	 * falls below the variant's suggested figures. A total of 0 or less counts as unknown and is
	 * accepted. Example: 6e9 total against 8e9 suggested shows a dialog that reads "6.0 … de RAM",
	 * and the action runs only after confirmation.
	 */
	private void confirmQwenMemory(QwenModel.Variant variant, String action,
		Runnable approved) {
		ActivityManager.MemoryInfo memory = QwenRuntime.memory(this);
		if (!memory.lowMemory && (memory.totalMem <= 0
			|| memory.totalMem >= variant.suggestedTotalBytes
			&& memory.availMem >= variant.suggestedAvailableBytes)) {
			approved.run();
			return;
		}
		String reported = memory.totalMem > 0
			? String.format(NUMBER_LOCALE, "Android reporta %.1f GB de RAM libres de %.1f GB.\n\n",
			memory.availMem / 1_000_000_000.0,
			memory.totalMem / 1_000_000_000.0)
			: "";
		new AlertDialog.Builder(this)
			.setTitle("Memoria ajustada para " + variant.label)
			.setMessage(reported
				+ "Este modelo puede tardar o cerrarse por falta de RAM. Puedes elegir un modelo más liviano.")
			.setPositiveButton(action, (dialog, option) -> approved.run())
			.setNegativeButton("Cancelar", null)
			.show();
	}

	/**
	 * The probe passes the variant explicitly, so a ready but inactive model can be tested. The
	 * loaded runtime is kept only when the probe succeeds on the active model. A failure or a
	 * probe of another variant releases it.
	 */
	private void runQwenTest(QwenModel.Variant variant) {
		cancelLocal();
		qwenProbing = true;
		qwenProbeMessage = "Probando «" + TEST_PHRASE + "»…";
		refreshQwenSettings();
		submitLocal(variant, LocalIntent.classify(TEST_PHRASE), COMMAND_GRAMMAR, 12, classification -> {
			qwenProbing = false;
			String intent = LocalIntent.command(classification);
			qwenProbeMessage = intent.isEmpty() ? "La prueba no terminó o no reconoció la orden."
				: "Interpretó «" + intent + "».";
			if (intent.isEmpty() || variant != qwen.active()) QwenRuntime.release();
			refreshQwenSettings();
		});
	}

	/**
	 * qwenImport is set before the picker opens, so onActivityResult, even after recreation, knows
	 * which variant the file belongs to. It is cleared again when no picker exists.
	 */
	private void chooseQwenFile() {
		qwenImport = qwenChoice;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType("*/*");
		try {
			startActivityForResult(intent, QWEN_FILE);
		} catch (ActivityNotFoundException missing) {
			qwenImport = null;
			if (qwenStatus != null) qwenStatus.setText("La radio no tiene un selector de archivos.");
		}
	}

	/**
	 * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). Earlier versions count
	 * as granted.
	 */
	private boolean hasBluetoothPermission() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
			|| checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Without the permission this only requests it, and onRequestPermissionsResult reopens the
	 * dialog after a grant. The adapter may be null, and chooseObd reports that case.
	 */
	@SuppressWarnings("deprecation")
	private void showVehicleSettings() {
		if (!hasBluetoothPermission()) {
			requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT },
				OBD_PERMISSION);
			return;
		}
		BluetoothManager manager = getSystemService(BluetoothManager.class);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		LinearLayout body = column();
		body.setPadding(dp(20), dp(8), dp(20), dp(12));
		vehicleDialogStatus = text(obdSummary(), 15, 0xFF6EEEFF, true);
		body.addView(vehicleDialogStatus, full());
		body.addView(text("Adaptadores ELM327 compatibles con Bluetooth clásico emparejado. "
			+ "Lectura de señales de la ECU.", 14,
			MUTED, false), gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
		body.addView(button("Elegir adaptador", true, () -> chooseObd(adapter)),
			gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 9, 0, 0));
		body.addView(button("Ajustes Bluetooth de Android", false, () -> {
			try {
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			} catch (ActivityNotFoundException missing) {
				if (vehicleDialogStatus != null)
					vehicleDialogStatus.setText("La radio no ofrece ajustes Bluetooth de Android.");
			}
		}), gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 5, 0, 0));
		body.addView(button("Desconectar", false, () -> {
			obdDevice = null;
			vehicle.disconnect();
		}), gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 5, 0, 0));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(body);
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Vehículo OBD-II")
			.setView(scroll)
			.setPositiveButton("Cerrar", null)
			.create();
		dialog.setOnDismissListener(instance -> vehicleDialogStatus = null);
		dialog.show();
	}

	/**
	 * Lists bonded devices minus those of type LE only, so classic and dual-mode devices stay.
	 * Unnamed devices are labelled by their 1-based position. The choice is kept in obdDevice so
	 * onResume can reconnect it, and a SecurityException from revoked access is shown in the
	 * dialog.
	 */
	@SuppressWarnings("deprecation")
	private void chooseObd(BluetoothAdapter adapter) {
		try {
			if (adapter == null || !adapter.isEnabled()) {
				if (vehicleDialogStatus != null)
					vehicleDialogStatus.setText("Activa Bluetooth de Android y "
						+ "empareja el adaptador.");
				return;
			}
			List<BluetoothDevice> paired = new ArrayList<>(adapter.getBondedDevices());
			paired.removeIf(device -> device.getType() == BluetoothDevice.DEVICE_TYPE_LE);
			if (paired.isEmpty()) {
				if (vehicleDialogStatus != null)
					vehicleDialogStatus.setText("Empareja un adaptador Bluetooth clásico "
						+ "en Android.");
				return;
			}
			String[] names = new String[paired.size()];
			for (int i = 0; i < names.length; i++) {
				BluetoothDevice device = paired.get(i);
				String name = device.getName();
				names[i] = TextUtils.isEmpty(name) ? "Dispositivo " + (i + 1) : name;
			}
			new AlertDialog.Builder(this)
				.setTitle("Selecciona el OBD-II")
				.setItems(names, (dialog, selected) -> {
					obdDevice = paired.get(selected);
					vehicle.connect(obdDevice);
				})
				.setNegativeButton("Cancelar", null)
				.show();
		} catch (SecurityException denied) {
			if (vehicleDialogStatus != null)
				vehicleDialogStatus.setText("Autoriza Dispositivos cercanos para conectar.");
		}
	}

	/**
	 * Called by VehicleLink whenever its state changes. It refreshes the page readouts and the
	 * open vehicle dialog.
	 */
	private void vehicleChanged() {
		updateHomeReadings();
		if (vehicleDialogStatus != null) vehicleDialogStatus.setText(obdSummary());
	}

	/**
	 * With no snapshot or an empty one, only the link status is shown. Otherwise the status gets
	 * four lines of readings, and a missing signal prints as a dash.
	 */
	private String obdSummary() {
		ObdData snapshot = vehicle.current();
		if (snapshot == null || snapshot.count() == 0) return vehicle.status();
		return vehicle.status() + "\n"
			+ reading(snapshot, ObdData.Signal.SPEED, 0, " km/h") + " · "
			+ reading(snapshot, ObdData.Signal.RPM, 0, " rpm") + " · "
			+ reading(snapshot, ObdData.Signal.VOLTAGE, 1, " V ECU")
			+ "\nRefrigerante " + reading(snapshot, ObdData.Signal.COOLANT, 0, " °C")
			+ " · Admisión " + reading(snapshot, ObdData.Signal.INTAKE, 0, " °C")
			+ "\nGasolina " + reading(snapshot, ObdData.Signal.GASOLINE, 0, " %")
			+ " · Carga " + reading(snapshot, ObdData.Signal.LOAD, 0, " %")
			+ "\nAcelerador " + reading(snapshot, ObdData.Signal.THROTTLE, 0, " %");
	}

	/**
	 * Speaks only the engine signals that have finite values. A snapshot with readings but none of
	 * these four speaks the "no signals" sentence instead.
	 */
	private void describeVehicle() {
		ObdData snapshot = vehicle.current();
		if (snapshot == null || snapshot.count() == 0) {
			speak("Falta una lectura del vehículo. Puedes conectar el adaptador "
				+ "en Ajustes, Vehículo OBD.", null);
			return;
		}
		List<String> parts = new ArrayList<>();
		if (Double.isFinite(snapshot.value(ObdData.Signal.RPM)))
			parts.add(reading(snapshot, ObdData.Signal.RPM, 0, " revoluciones por minuto"));
		if (Double.isFinite(snapshot.value(ObdData.Signal.COOLANT)))
			parts.add(reading(snapshot, ObdData.Signal.COOLANT, 0, " grados de refrigerante"));
		if (Double.isFinite(snapshot.value(ObdData.Signal.VOLTAGE)))
			parts.add(reading(snapshot, ObdData.Signal.VOLTAGE, 1, " voltios en la ECU"));
		if (Double.isFinite(snapshot.value(ObdData.Signal.LOAD)))
			parts.add(reading(snapshot, ObdData.Signal.LOAD, 0, " por ciento de carga"));
		speak(parts.isEmpty() ? "La ECU no está dando esas señales del motor."
			: "Datos del motor. " + TextUtils.join(", ", parts) + ".", null);
	}

	/**
	 * The update button appears only when a version is available. On narrow screens it takes the
	 * place of the voice trace. The toast appears once per version, and only on a resumed HOME
	 * page with no active drive.
	 */
	private void syncUpdateAccess() {
		if (updateAccess == null) return;
		String version = updates.availableVersion();
		boolean available = version != null;
		updateAccess.setVisibility(available ? View.VISIBLE : View.GONE);
		if (trace != null) trace.setVisibility(
			available && !wide ? View.GONE : View.VISIBLE
		);
		if (available) updateAccess.setContentDescription("Actualización disponible "
			+ "de Argos " + version);
		if (available && resumed && page == Page.HOME && !DriveService.active()
			&& !version.equals(announcedUpdate)) {
			announcedUpdate = version;
			Toast.makeText(this, "Argos " + version + " disponible", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the home page: a header card with the dashboard image, a fade, a grid and the speed
	 * gauge, then the two fuel cards and the engine readouts. It assigns the home* and gas* fields
	 * filled by updateHomeReadings. The image width is 67% of the usable width: 600 dp in portrait
	 * gives 600 − 36 = 564, and 564 × 0.67 ≈ 378 dp.
	 */
	private View homePage() {
		LinearLayout root = column();

		FrameLayout reportFrame = new FrameLayout(this);
		reportFrame.setBackground(bg(PANEL, 18, BORDER));
		reportFrame.setClipToOutline(true);
		int available = getResources().getConfiguration().screenWidthDp
			- (landscapeDock ? 91 : 0) - 36;

		ImageView dashImage = new ImageView(this);
		dashImage.setImageResource(R.drawable.jac_dashboard);
		dashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		dashImage.setImportantForAccessibility(
			View.IMPORTANT_FOR_ACCESSIBILITY_NO
		);
		reportFrame.addView(dashImage, new FrameLayout.LayoutParams(
			dp(Math.round(available * 0.67f)), ViewGroup.LayoutParams.MATCH_PARENT,
			Gravity.END));
		View clear = new View(this);
		clear.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[] { PANEL, PANEL, 0xD2102435, 0x310F2335,
			0x00102335 }));
		reportFrame.addView(clear, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
		));
		reportFrame.addView(new InstrumentHud.Grid(this), new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		homeSpeed = new InstrumentHud.Speed(this);
		FrameLayout.LayoutParams speedParams = new FrameLayout.LayoutParams(
			dp(wide ? 125 : 96), dp(wide ? 140 : 96), Gravity.BOTTOM | Gravity.START);
		speedParams.leftMargin = dp(9);
		speedParams.bottomMargin = dp(4);
		reportFrame.addView(homeSpeed, speedParams);
		LinearLayout identity = column();
		identity.addView(text("JAC JS2", wide ? 35 : 25, LIGHT, true), full());
		homeLink = text(vehicle.status(), 12, 0xFF6EEEFF, false);
		homeLink.setSingleLine(true);
		homeLink.setEllipsize(TextUtils.TruncateAt.END);
		identity.addView(homeLink, full());
		FrameLayout.LayoutParams idParams = new FrameLayout.LayoutParams(
			dp(wide ? 230 : 166), ViewGroup.LayoutParams.WRAP_CONTENT,
			(wide ? Gravity.CENTER_VERTICAL : Gravity.TOP)
				| Gravity.START);
		idParams.leftMargin = dp(wide ? 143 : 15);
		idParams.topMargin = dp(wide ? 0 : 13);
		reportFrame.addView(identity, idParams);
		root.addView(reportFrame, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(wide ? 160 : 153)));

		LinearLayout fuels = row();
		fuels.addView(fuelReadout(DemoData.Fuel.GASOLINE, MINT), new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		LinearLayout.LayoutParams lpg = gapParams(0,
			ViewGroup.LayoutParams.MATCH_PARENT, 8, 0, 0, 0);
		lpg.weight = 1;
		fuels.addView(fuelReadout(DemoData.Fuel.LPG, BLUE), lpg);
		root.addView(fuels, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));

		LinearLayout signal = panel(12);
		signal.addView(text("Datos del vehículo", 17, LIGHT, true), full());
		LinearLayout grid = row();
		homeRpm = readout(grid, "Régimen", "— rpm");
		homeCoolant = readout(grid, "Refrigerante", "— °C");
		homeVoltage = readout(grid, "Tensión ECU", "— V");
		homeLoad = readout(grid, "Carga", "— %");
		signal.addView(grid, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
		homeRoute = text("", 13, MUTED, false);
		homeRoute.setMaxLines(2);
		homeRoute.setEllipsize(TextUtils.TruncateAt.END);
		signal.addView(homeRoute, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
		root.addView(signal, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));
		updateHomeReadings();
		return root;
	}

	/**
	 * Reuses the same home* and gas* fields as the home page, so updateHomeReadings fills either
	 * page. homeSpeed and homeRoute stay null here, and their updates are skipped.
	 */
	private View vehiclePage() {
		LinearLayout root = column();

		LinearLayout signal = panel(14);
		signal.addView(text("Vehículo · JAC JS2", 23, LIGHT, true), full());
		homeLink = text(vehicle.status(), 14, MINT, false);
		signal.addView(homeLink, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7, 0, 0));
		LinearLayout grid = row();
		homeRpm = readout(grid, "Régimen", "— rpm");
		homeCoolant = readout(grid, "Refrigerante", "— °C");
		homeVoltage = readout(grid, "Tensión ECU", "— V");
		homeLoad = readout(grid, "Carga", "— %");
		signal.addView(grid, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
		signal.addView(text("Lecturas disponibles según la ECU conectada.", 13, MUTED,
			false), full());
		root.addView(signal, full());

		LinearLayout fuels = row();
		fuels.addView(fuelReadout(DemoData.Fuel.GASOLINE, MINT),
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		LinearLayout.LayoutParams lpg = gapParams(0,
			ViewGroup.LayoutParams.MATCH_PARENT, 8, 0, 0, 0);
		lpg.weight = 1;
		fuels.addView(fuelReadout(DemoData.Fuel.LPG, BLUE), lpg);
		root.addView(fuels, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));

		root.addView(button("Conectar OBD-II", true, this::showVehicleSettings),
			gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50), 0, 9, 0, 0));
		root.addView(button("Datos de la radio y cámaras", false,
			() -> EquipmentInfo.show(this)), gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
				dp(50), 0, 6, 0, 0));
		updateHomeReadings();
		return root;
	}

	/**
	 * Reads saved trip fuel from the "jarvis-fuel" preferences. Whole amounts show without
	 * decimals, e.g. 12.0 becomes "12 L" and 12.5 becomes "12.5 L". The meter shows the demo
	 * percentage or NaN. Only the gasoline card's views are kept for live OBD updates, so the LPG
	 * card is static until the next render.
	 */
	private View fuelReadout(DemoData.Fuel fuel, int accent) {
		TripFuel state = TripFuel.read(getSharedPreferences("jarvis-fuel",
			MODE_PRIVATE), fuel);
		boolean gasoline = fuel == DemoData.Fuel.GASOLINE;
		LinearLayout panel = panel(13);
		panel.addView(text(fuel.label, 16, accent, true), full());
		TextView distance = text(number(state.rangeKm(), 0) + " km", wide ? 32 : 27, LIGHT, true);
		distance.setTypeface(Typeface.MONOSPACE);
		panel.addView(distance, full());
		panel.addView(text("Autonomía estimada", 12, MUTED, false), full());
		String suffix = state.demo ? " · demo" : " · manual";
		String volume = number(state.amount, (state.amount % 1) == 0 ? 0 : 1) + " L";
		TextView trip = text(volume + suffix, 14, LIGHT, true);
		panel.addView(trip, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7, 0, 0));
		InstrumentHud.Meter meter = new InstrumentHud.Meter(this, accent,
			state.demo ? fuel.percent() : Double.NaN);
		panel.addView(meter, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5), 0, 7, 0, 5));
		TextView provenance = text(state.demo ? fuel.percent() + "% · demostración"
			: "Volumen ingresado", 11, MUTED, false);
		panel.addView(provenance, full());
		if (gasoline) {
			homeGas = state;
			gasMeter = meter;
			gasSensor = provenance;
			gasRange = distance;
			gasAmount = trip;
		}
		return panel;
	}

	/**
	 * Adds a caption-and-value cell to the row with equal weight, and returns the value view for
	 * later updates.
	 */
	private TextView readout(LinearLayout row, String label, String value) {
		LinearLayout cell = column();
		cell.setPadding(0, 0, dp(5), 0);
		TextView caption = text(label, 11, MUTED, false);
		caption.setMinHeight(dp(26));
		caption.setGravity(Gravity.BOTTOM);
		cell.addView(caption, full());
		TextView number = text(value, 17, LIGHT, true);
		number.setTypeface(Typeface.MONOSPACE);
		cell.addView(number, full());
		row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return number;
	}

	/**
	 * Speed prefers the OBD value. It then falls back to GPS during fresh guidance, converted from
	 * m/s to km/h, so 10 m/s shows as 36. When the sensor gives a fuel percentage but the saved
	 * data is demo data, range and litres show dashes. The gas views are assumed set whenever
	 * homeLink is, which holds for both pages that create them.
	 */
	private void updateHomeReadings() {
		// homePage and vehiclePage create homeLink and the gas views; only homePage has homeSpeed
		// and homeRoute.
		if (homeLink == null) return;
		DriveService.State drive = driveState;
		boolean guiding = drive != null && !drive.finished && DriveService.active();
		boolean gps = guiding
			&& drive.gpsFresh
			&& drive.fix != null && drive.fix.hasSpeed;
		ObdData snapshot = vehicle.current();
		double obdSpeed = value(snapshot, ObdData.Signal.SPEED);
		if (homeSpeed != null && Double.isFinite(obdSpeed)) {
			homeSpeed.show(obdSpeed, "OBD-II");
		} else if (homeSpeed != null) {
			homeSpeed.show(gps ? drive.fix.speed * 3.6 : Double.NaN, gps ? "GPS" : "Sin lectura");
		}
		homeLink.setText(vehicle.status());
		homeRpm.setText(reading(snapshot, ObdData.Signal.RPM, 0, " rpm"));
		homeCoolant.setText(reading(snapshot, ObdData.Signal.COOLANT, 0, " °C"));
		homeVoltage.setText(reading(snapshot, ObdData.Signal.VOLTAGE, 1, " V"));
		homeLoad.setText(reading(snapshot, ObdData.Signal.LOAD, 0, " %"));
		double percent = value(snapshot, ObdData.Signal.GASOLINE);
		boolean measured = Double.isFinite(percent);
		gasMeter.show(measured ? percent
			: homeGas.demo ? DemoData.Fuel.GASOLINE.percent() : Double.NaN);
		gasSensor.setText(measured ? number(percent, 0) + "% · sensor OBD-II"
			: homeGas.demo ? DemoData.Fuel.GASOLINE.percent() + "% · demostración"
			: "Volumen ingresado");
		gasRange.setText(measured && homeGas.demo
			? "— km" : number(homeGas.rangeKm(), 0) + " km");
		gasAmount.setText(measured && homeGas.demo
			? "Sin estimación en litros"
			: number(homeGas.amount, (homeGas.amount % 1) == 0 ? 0 : 1)
				+ " L" + (homeGas.demo ? " · demo" : " · manual"));
		if (homeRoute != null && guiding) {
			String distance = drive.progress.hasPosition
				? " · " + number(drive.progress.remainingMeters / 1_000d, 1) + " km restantes" : "";
			homeRoute.setText("Ruta a " + drive.destination.name + distance);
		} else if (homeRoute != null) {
			homeRoute.setText("Sin ruta activa");
		}
	}

	/**
	 * A null snapshot, meaning no vehicle data, reads as NaN, just like a signal the ECU does not
	 * send.
	 */
	private static double value(ObdData snapshot, ObdData.Signal signal) {
		return snapshot == null ? Double.NaN : snapshot.value(signal);
	}

	/**
	 * Example: RPM 850.4 with 0 digits gives "850 rpm", and a missing value gives "— rpm".
	 */
	private String reading(ObdData snapshot, ObdData.Signal signal, int digits,
		String suffix) {
		double value = value(snapshot, signal);
		return (Double.isFinite(value) ? number(value, digits) : "—") + suffix;
	}

	/**
	 * The link button appears only for sources on Spanish Wikipedia. Local model answers carry an
	 * empty source and get no button.
	 */
	private View knowledgeCard() {
		LinearLayout card = panel(16);
		card.addView(text(knowledge.title, 21, MINT, true), full());
		card.addView(text(knowledge.text, 16, LIGHT, false),
			gapParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 3));
		if (knowledge.source.startsWith("https://es.wikipedia.org/")) {
			card.addView(button("Leer en Wikipedia", false, () -> openWeb(
				knowledge.source)), gapParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44), 0, 6, 0, 0));
		}
		return card;
	}

	/**
	 * Builds the search page from the stored state. A knowledge answer wins over place results.
	 * The status line follows them. The topic retry appears only after an empty place search. The
	 * history and shortcut appear only when nothing is shown or running. The offline question
	 * button needs a ready local model.
	 */
	private View searchPage() {
		LinearLayout root = column();
		root.addView(text("¿Qué buscas?", wide ? 30 : 26, LIGHT, true), full());

		LinearLayout searchRow = row();
		searchBox = queryInput("Lugar, pregunta o comando", searchQuery, EditorInfo.IME_ACTION_SEARCH);
		searchBox.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_SEARCH) return false;
			submitSearchField();
			return true;
		});
		searchRow.addView(searchBox, new LinearLayout.LayoutParams(
			0, dp(52), 1));
		searchRow.addView(button("Buscar", true, this::submitSearchField),
			gapParams(dp(81), dp(52), 8, 0, 0, 0));
		root.addView(searchRow, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 12));
		if (QwenRuntime.available() && qwen.ready()) {
			root.addView(button("Preguntar sin conexión", false, () -> {
				String question = searchBox.getText().toString().trim();
				hideKeyboard(searchBox);
				askLocal(question);
			}), gapParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), 0, 0, 0, 8));
		}

		if (knowledge != null) root.addView(knowledgeCard(), full());
		else if (!searchPlaces.isEmpty()) {
			root.addView(text("Lugares para «" + resultQuery + "»", 15, MUTED, true), full());
			for (MapServices.Place place : searchPlaces) {
				Button option = button(place.name, false, () -> {
					openMapPlanning();
					fuelMap().selectPlace(place);
				});
				option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				option.setMaxLines(3);
				option.setPadding(dp(13), dp(10), dp(13), dp(10));
				option.setMinHeight(dp(56));
				option.setCompoundDrawablePadding(dp(11));
				option.setCompoundDrawables(ArgosShell.icon(this, ArgosShell.Icon.MAP, MINT, 20),
					null, null, null);
				option.setContentDescription("Ver en mapa «" + place.name + "»");
				root.addView(option, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7, 0, 0));
			}
		}
		if (!searchStatus.isEmpty()) {
			TextView status = text(searchStatus, 15, MUTED, false);
			status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			root.addView(status, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));
		}
		if (locationSearch && activeLookup == null && !resultQuery.isEmpty()
			&& searchPlaces.isEmpty()) {
			root.addView(button("Consultar como tema", false, () -> lookup(resultQuery)),
				gapParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), 0, 0, 0, 8));
		}

		if (knowledge == null && searchPlaces.isEmpty() && activeLookup == null) {
			root.addView(button("Grifos cercanos", false,
				() -> openFuelMap(null, false, "", "", false)),
				gapParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), 0, 0, 0, 14));
			List<String> history = searchHistory();
			if (!history.isEmpty()) {
				LinearLayout historyPanel = panel(13);
				LinearLayout historyHeader = row();
				historyHeader.setGravity(Gravity.CENTER_VERTICAL);
				historyHeader.addView(text("Consultas recientes", 16, LIGHT, true),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				historyHeader.addView(button("Borrar", false, () -> {
					preferences.edit().remove(SEARCH_HISTORY).apply();
					render();
				}), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					dp(48)));
				historyPanel.addView(historyHeader, full());
				for (String item : history) {
					Button query = button(item, false, () -> submitSearch(item));
					query.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					historyPanel.addView(query, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48),
						0, 5, 0, 0));
				}
				root.addView(historyPanel, full());
			}
		}
		return root;
	}

	/**
	 * The 180-character limit matches the length that openPlaceSearch accepts.
	 */
	private EditText queryInput(String hint, String saved, int action) {
		EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setImeOptions(action);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(180) });
		input.setTextSize(16);
		input.setTextColor(LIGHT);
		input.setHintTextColor(MUTED);
		input.setPadding(dp(12), 0, dp(12), 0);
		input.setBackground(bg(BASE, 10, BORDER));
		input.setHint(hint);
		input.setText(saved);
		return input;
	}

	/**
	 * An empty query shows an inline error. Otherwise the keyboard and focus are dropped before
	 * the search starts, so the re-render does not restore the cursor.
	 */
	private void submitSearchField() {
		String query = searchBox.getText().toString().trim();
		if (query.isEmpty()) {
			searchBox.setError("Escribe un lugar, una pregunta o un comando.");
			return;
		}
		hideKeyboard(searchBox);
		searchBox.clearFocus();
		submitSearch(query);
	}

	private void hideKeyboard(View source) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(source.getWindowToken(), 0);
	}

	/**
	 * Stores the trimmed text and writes it to the box only when it differs, so an unchanged box
	 * keeps its cursor.
	 */
	private void setSearchQuery(String nextQuery) {
		searchQuery = nextQuery.trim();
		if (searchBox != null && !searchBox.getText().toString().equals(searchQuery)) {
			searchBox.setText(searchQuery);
		}
	}

	/**
	 * Routes the search box text by the parsed command kind. An unknown phrase goes to handle()
	 * only if it carries a wake keyword, and otherwise is treated as a place. A fuel request opens
	 * the fuel map only for a bare fuel word: "glp" opens the map, while "precio del glp" goes to
	 * handle().
	 */
	private void submitSearch(String query) {
		if (query.isEmpty()) {
			navigate(Page.SEARCH);
			return;
		}
		Commands.Action action = Commands.parse(query);
		switch (action.kind) {
		case ONLINE:
			lookup(action.query);
			break;
		case LOCAL:
			askLocal(action.query);
			break;
		case PLACES:
			openPlaceSearch(action.query);
			break;
		case SEARCH:
			submitSearch(action.query);
			break;
		case UNKNOWN:
			if (!Commands.wakeKeyword(query).isEmpty()) handle(query);
			else openPlaceSearch(query);
			break;
		case FUEL:
			if (query.trim().matches("(?iu)glp|gasolina|gas")) {
				openFuelMap(FuelDirectory.Product.requested(action.fuel, query), false, "", "", false);
			} else handle(query);
			break;
		default:
			handle(query);
			break;
		}
	}

	/**
	 * Reads the stored JSON array. Invalid data is logged, and whatever entries were read before
	 * the error are returned, possibly none.
	 */
	private List<String> searchHistory() {
		List<String> items = new ArrayList<>();
		try {
			JSONArray saved = new JSONArray(preferences.getString(SEARCH_HISTORY, "[]"));
			for (int i = 0; i < saved.length(); i++) items.add(saved.getString(i));
		} catch (JSONException invalid) {
			Log.w("ArgosSearch", "Invalid local history", invalid);
		}
		return items;
	}

	/**
	 * Duplicates are removed ignoring case, the query is moved to the front, and the list is cut
	 * to ten. Example: [b, A, c] plus "a" gives [a, b, c].
	 */
	private void remember(String query) {
		if (query.isEmpty()) return;
		List<String> items = searchHistory();
		items.removeIf(item -> item.equalsIgnoreCase(query));
		items.add(0, query);
		preferences.edit().putString(SEARCH_HISTORY,
			new JSONArray(items.subList(0, Math.min(10, items.size()))).toString()).apply();
	}

	/**
	 * Builds the demo map page: the map with the route card and shortcuts, plus the station list
	 * sorted by distance or price. In wide mode the map height is the screen height minus 201,
	 * clamped to 200–395 dp: 700 gives 395, 500 gives 299, and 350 gives 200. Narrow screens use a
	 * fixed 247.
	 */
	private View mapPage() {
		LinearLayout root = column();
		root.addView(section("Mapa y grifos", "Rutas, precios y calles de demostración"), full());
		root.addView(button("Consultar precios reportados", true, () -> openFuelMap(
			FuelDirectory.Product.requested(selectedFuel, ""), false, "", "", false)),
			gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(47), 0, 8, 0, 3));
		root.addView(button("Comparar CSV local", false, () -> navigate(Page.PRICES)),
			gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(43), 0, 2, 0, 0));
		List<DemoData.Station> stations = data.stations(selectedFuel, cheapest);

		LinearLayout body = wide ? row() : column();

		LinearLayout mapColumn = column();
		// The map callback and the list rows both call usePlace, which builds a demo route and
		// returns to this page.
		roadMap = new RoadMapView(this, this::usePlace);
		roadMap.setBackground(bg(PANEL, 16, BORDER));
		roadMap.setClipToOutline(true);
		roadMap.show(stations, route);
		int mapHeight = getResources().getConfiguration().screenHeightDp;
		mapHeight = wide ? Math.max(200, Math.min(395, mapHeight - 201)) : 247;
		mapColumn.addView(roadMap, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(mapHeight)));

		if (route != null) mapColumn.addView(routeCard(), gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));
		LinearLayout quickRow = row();
		shortcut(quickRow, "Casa", () -> usePlace(DemoData.HOME));
		shortcut(quickRow, "Trabajo", () -> usePlace(DemoData.WORK));
		shortcut(quickRow, "Plaza", () -> usePlace(DemoData.PLAZA));
		mapColumn.addView(quickRow, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0));
		mapColumn.addView(button("Buscar dirección en Argos", false,
			() -> destinationDialog("")), gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(47), 0, 5, 0, 0));

		LinearLayout list = panel(12);
		list.addView(text("Estaciones de prueba", 19, LIGHT, true), full());
		LinearLayout filter = row();
		for (DemoData.Fuel fuel : DemoData.Fuel.values()) {
			Button selector = button(fuel.label, selectedFuel == fuel, () -> changeFilter(
				fuel, cheapest));
			LinearLayout.LayoutParams selectorParams = gapParams(0, dp(43),
				0, 0, 5, 0);
			selectorParams.weight = 1;
			filter.addView(selector, selectorParams);
		}
		list.addView(filter, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 5));
		LinearLayout order = row();
		LinearLayout.LayoutParams nearest = gapParams(0, dp(41), 0, 0, 5, 0);
		nearest.weight = 1;
		order.addView(button("Cercanía", !cheapest,
			() -> changeFilter(selectedFuel, false)), nearest);
		LinearLayout.LayoutParams cheap = new LinearLayout.LayoutParams(0, dp(41), 1);
		order.addView(button("Menor precio", cheapest,
			() -> changeFilter(selectedFuel, true)), cheap);
		list.addView(order, full());

		for (DemoData.Station station : stations) {
			LinearLayout row = column();
			row.setPadding(dp(10), dp(8), dp(10), dp(8));
			row.setBackground(ripple(SURFACE, 10, BORDER));
			row.setOnClickListener(view -> usePlace(station));
			row.setContentDescription("Ruta hacia " + station.name);
			row.addView(text(station.name, 14, LIGHT, true), full());
			row.addView(text(number(data.route(station).km, 1) + " km  ·  S/ "
				+ number(station.price(selectedFuel), 2) + " por "
				+ selectedFuel.priceUnit, 13, AMBER, false), full());
			list.addView(row, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
		}
		if (wide) {
			body.addView(mapColumn, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));
			LinearLayout.LayoutParams listParams = gapParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 12, 0, 0, 0);
			listParams.weight = 1;
			body.addView(list, listParams);
		} else {
			body.addView(mapColumn, full());
			body.addView(list, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
		}
		root.addView(body, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 0));
		return root;
	}

	/**
	 * Always switches to planning first. An empty address shows the fuel filter. Otherwise the
	 * address lookup runs and the fuel arguments are ignored.
	 */
	private void openFuelMap(FuelDirectory.Product product, boolean cheapest,
		String filter, String address, boolean drive) {
		openMapPlanning();
		if (address.isEmpty()) fuelMap().showFuel(product, cheapest, filter, true);
		else fuelMap().findAddress(address, drive);
	}

	/**
	 * Fuel chips reuse changeFilter, which keeps the current sort order. Until a file is imported,
	 * the page shows the expected columns instead of results.
	 */
	private View pricesPage() {
		LinearLayout root = column();
		root.addView(section("Precios importados", "Comparación de un archivo local"), full());
		LinearLayout controls = panel(14);
		LinearLayout fuels = row();
		for (DemoData.Fuel fuel : DemoData.Fuel.values()) {
			Button selector = button(fuel.label, selectedFuel == fuel,
				() -> changeFilter(fuel, cheapest));
			LinearLayout.LayoutParams selectorParams = gapParams(0, dp(45),
				0, 0, fuel == DemoData.Fuel.LPG ? 0 : 6, 0);
			selectorParams.weight = 1;
			fuels.addView(selector, selectorParams);
		}
		controls.addView(fuels, full());
		root.addView(controls, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 9, 0, 10));

		LinearLayout importPanel = panel(14);
		importPanel.addView(text("Comparar un CSV", 18, LIGHT, true), full());
		importPanel.addView(button("Importar precios", false, this::choosePriceFile),
			gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45), 0, 4, 0, 4));
		if (prices.isEmpty()) importPanel.addView(text("Columnas del archivo · producto, grifo, "
			+ "ubicación, unidad, precio y fecha opcional.", 13, MUTED, false), full());
		else addImportedPrices(importPanel);
		root.addView(importPanel, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
		return root;
	}

	/**
	 * The filter applies only when Filtrar or the keyboard search runs, through render(). The sort
	 * toggle flips cheapest and then re-applies the filter text. At most 40 quotes are listed,
	 * with a product/unit header each time the group changes. Tapping a quote starts navigation to
	 * "station, address".
	 */
	private void addImportedPrices(LinearLayout root) {
		EditText filter = queryInput("Distrito, grifo o producto", priceFilter,
			EditorInfo.IME_ACTION_SEARCH);
		Runnable search = () -> {
			priceFilter = filter.getText().toString().trim();
			hideKeyboard(filter);
			render();
		};
		filter.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_SEARCH) return false;
			search.run();
			return true;
		});
		root.addView(filter, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46), 0, 5, 0, 5));
		LinearLayout actions = row();
		shortcut(actions, "Filtrar", search);
		shortcut(actions, cheapest ? "Ordenar por nombre" : "Menor precio", () -> {
			cheapest = !cheapest;
			search.run();
		});
		root.addView(actions, full());
		root.addView(text("Archivo importado · Consulta la fecha de cada registro.",
			13, MUTED, false), full());
		List<PriceCatalog.Quote> quotes = prices.filter(selectedFuel, priceFilter, cheapest);
		if (quotes.isEmpty()) {
			root.addView(text("El archivo no tiene resultados para este filtro.", 14,
				MUTED, false), full());
			return;
		}
		String group = "";
		for (PriceCatalog.Quote quote : quotes.subList(0, Math.min(40, quotes.size()))) {
			if (!quote.group().equals(group)) {
				group = quote.group();
				root.addView(text(quote.product + " / " + quote.unit, 14, MINT, true),
					gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 2));
			}
			LinearLayout row = panel(9);
			row.setBackground(ripple(SURFACE, 10, BORDER));
			row.addView(text(quote.station + "  ·  S/ " + number(quote.amount, 2),
				15, LIGHT, true), full());
			row.addView(text(quote.address + "  ·  "
				+ (quote.date.isEmpty() ? "Sin fecha declarada" : quote.date),
				13, MUTED, false), full());
			row.setOnClickListener(view -> openNavigation(quote.station + ", " + quote.address));
			root.addView(row, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0));
		}
		if (quotes.size() > 40) {
			root.addView(text("40 de " + quotes.size() + " resultados · Filtra por distrito "
				+ "para ver más.", 12, MUTED, false), full());
		}
	}

	/**
	 * Offers common CSV and plain-text MIME types alongside the generic type, for pickers that
	 * filter by type.
	 */
	private void choosePriceFile() {
		Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.setType("*/*")
			.addCategory(Intent.CATEGORY_OPENABLE)
			.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
				"text/csv", "text/plain", "application/vnd.ms-excel",
				"application/octet-stream",
			});
		try {
			startActivityForResult(request, PRICE_FILE);
		} catch (ActivityNotFoundException missing) {
			message = "Este equipo no tiene un selector de archivos.";
			syncVoiceControls();
		}
	}

	/**
	 * A model file result always clears qwenImport, whether it was accepted or cancelled. A price
	 * file is imported on the network executor, and parser RuntimeExceptions are reported like IO
	 * errors. The outcome message re-renders the prices page or just updates the header.
	 */
	@SuppressWarnings("deprecation")
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == QWEN_FILE) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null && qwenImport != null) {
				qwen.importFile(qwenImport, data.getData());
			}
			qwenImport = null;
			return;
		}
		if (requestCode != PRICE_FILE || resultCode != RESULT_OK || data == null
			|| data.getData() == null) return;
		Uri file = data.getData();
		message = "Importando los precios…";
		syncVoiceControls();
		network.execute(() -> {
			String result;
			try (InputStream input = getContentResolver().openInputStream(file)) {
				result = "Precios importados · " + prices.importFrom(input) + " registros.";
			} catch (IOException | RuntimeException failure) {
				result = "No pude importar el CSV. "
					+ (failure.getMessage() == null ? "" : failure.getMessage());
			}
			String outcome = result;
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				message = outcome;
				if (page == Page.PRICES) render();
				else syncVoiceControls();
			});
		});
	}

	/**
	 * The margin is the estimated range minus the route distance: a range of 180 km and a route of
	 * 25.3 km give 154.7 km. A negative margin shows a warning instead.
	 */
	private View routeCard() {
		LinearLayout card = panel(12);
		card.addView(text(route.destination.name + "  ·  " + number(route.km, 1)
			+ " km  ·  " + route.minutes + " min", 17, LIGHT, true), full());
		double margin = selectedFuel.rangeKm() - route.km;
		String energy = margin >= 0 ? "Margen de autonomía estimado "
			+ number(margin, 1) + " km" : "La autonomía estimada es menor "
			+ "que la distancia de esta ruta.";
		card.addView(text(energy + "  ·  " + selectedFuel.label, 13, MINT, false), full());
		LinearLayout actions = row();
		shortcut(actions, "Simular recorrido", this::drive);
		shortcut(actions, "Cerrar ruta", () -> {
			route = null;
			message = "Ruta de demostración cerrada.";
			render();
		});
		card.addView(actions, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 7, 0, 0));
		return card;
	}

	/**
	 * The search box exists only while the search page is built, and releasePage nulls it.
	 * commandDraft keeps unsent text from the command dialog. message is the last status line,
	 * shown in the header when the voice state allows it.
	 */
	private EditText searchBox;
	private String commandDraft = "";
	private String message = "";

	/**
	 * The Send listener is attached after show(), replacing the builder's default, so an empty
	 * command shows an error instead of closing the dialog. Sending clears the text before
	 * dismissing, so the dismiss listener stores an empty draft.
	 */
	@SuppressWarnings("deprecation")
	private void showCommandEntry() {
		EditText input = queryInput("Ej. cámara derecha", commandDraft, EditorInfo.IME_ACTION_SEND);
		FrameLayout holder = new FrameLayout(this);
		holder.setPadding(dp(20), dp(8), dp(20), 0);
		holder.addView(input, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Escribir comando")
			.setView(holder)
			.setNegativeButton("Cancelar", null)
			.setPositiveButton("Enviar", null)
			.create();
		Runnable send = () -> {
			String command = input.getText().toString().trim();
			if (command.isEmpty()) {
				input.setError("Escribe un comando.");
				return;
			}
			hideKeyboard(input);
			input.setText("");
			commandDraft = "";
			dialog.dismiss();
			handle(command);
		};
		input.setOnEditorActionListener((view, action, event) -> {
			if (action != EditorInfo.IME_ACTION_SEND) return false;
			send.run();
			return true;
		});
		dialog.setOnDismissListener(instance -> commandDraft = input.getText().toString());
		input.requestFocus();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> send.run());
	}

	/**
	 * Central dispatcher for typed and spoken commands. A spoken correction is unwrapped, and
	 * pending audio, lookups and local work are cancelled before anything new starts. Checks run
	 * in a fixed order: travel shortcuts, answer continuation, address choice, address correction,
	 * music, planner guide actions, drive commands, then the kind switch. Earlier matches return
	 * without reaching later ones.
	 */
	private void handle(String command) {
		boolean correctionHeard = VoiceInterruption.beginsCorrection(command);
		String heard = correctionHeard ? VoiceInterruption.correction(command) : command;
		cancelAudio();
		cancelLookup();
		cancelLocal();
		// Favourites, saving the current place and dashboard card choices are matched on the
		// command words before general parsing, and listening restarts right after.
		if (handleTravelShortcut(heard)) {
			restoreWakeListening();
			return;
		}
		// Pedir más detalles continúa la respuesta visible.
		if (page == Page.SEARCH && knowledge != null
			&& Commands.commandWords(heard).matches(
			"(?:amplia|continua|sigue|dame mas detalles|cuentame mas)"
			+ "(?: (?:la respuesta|los detalles))?")) {
			speakKnowledge(true);
			return;
		}
		// On the planner, a phrase that picks one of the offered addresses is consumed here.
		if (page == Page.MAP && !showGuide && fuelMap != null
			&& fuelMap.chooseAddressByVoice(heard)) return;
		Commands.Action action = Commands.parse(heard);
		// Tras una interrupción o una corrección, una frase sin orden conocida
		// se toma como la dirección corregida.
		boolean correctingAddress = page == Page.MAP && !showGuide && fuelMap != null
			&& (SystemClock.elapsedRealtime() < addressCorrectionUntil
			|| (correctionHeard && (fuelMap.hasAddressPrompt()
			|| fuelMap.interruptAddressLookup())));
		// The correction window is single-use. It is cleared whether or not this phrase is taken
		// as an address.
		addressCorrectionUntil = 0;
		// Only an unrecognised, non-empty phrase that does not decline counts as the corrected
		// address. A known command is still executed normally.
		boolean currentAddress = correctingAddress
			&& action.kind == Commands.Kind.UNKNOWN && !heard.isEmpty()
			&& !Commands.declinesAction(Commands.commandWords(heard));
		if (currentAddress) {
			navigateToCommand(heard);
			return;
		}
		// Music actions are checked before drive and page commands. An UNKNOWN or SEARCH phrase
		// ("busca la cancion X") is also tried as a music search before the local model sees it.
		String musicResult = MusicControls.dispatch(this, action.kind);
		if (musicResult == null && (action.kind == Commands.Kind.UNKNOWN
			|| action.kind == Commands.Kind.SEARCH)) {
			musicResult = MusicControls.search(this, Commands.commandWords(heard));
		}
		if (musicResult != null) {
			message = musicResult;
			syncVoiceControls();
			return;
		}
		if (page == Page.MAP && !showGuide && fuelMap != null) {
			if (action.kind == Commands.Kind.GUIDE_START
				&& fuelMap.beginPlannedGuide()) return;
			if (action.kind == Commands.Kind.GUIDE_FUEL && fuelMap.describeTrip()) return;
		}
		// Stopping the guide first cancels a pending planner route. The command is consumed there
		// only when the drive service is not ready; otherwise it still reaches DriveService.
		if (action.kind == Commands.Kind.GUIDE_STOP && fuelMap != null
			&& fuelMap.cancelPendingRoute() && !DriveService.ready()) return;
		if (DriveService.handle(this, action.kind)) return;
		// Travel commands the service could not handle mean no route is planned yet, so the user
		// is pointed to the map.
		if (DriveService.isTravelCommand(action.kind)) {
			message = "Elige un destino en Mapa y toca Iniciar guía.";
			syncVoiceControls();
			return;
		}
		switch (action.kind) {
		case ONLINE:
			lookup(action.query);
			break;
		case LOCAL:
			askLocal(action.query);
			break;
		case PLACES:
			openPlaceSearch(action.query);
			break;
		case SEARCH:
			submitSearch(action.query);
			break;
		case UNKNOWN:
			// Unknown phrases that may be device commands and need no network go to the local
			// model with the closed grammar and a budget of 12 tokens. A recognised word is fed
			// back into handle() as a new command. Other phrases become a local question when the
			// model is enabled, and otherwise are reported as not understood.
			if (localEnabled() && LocalIntent.mayControl(heard)
				&& !LocalIntent.needsNetwork(heard)) {
				submitLocal(LocalIntent.classify(heard), COMMAND_GRAMMAR, 12, intent -> {
					String recognized = LocalIntent.command(intent);
					if (recognized.isEmpty()) notUnderstood(heard);
					else handle(recognized);
				});
			} else if (localEnabled() && !LocalIntent.mayControl(heard)) {
				askLocal(heard);
			} else notUnderstood(heard);
			break;
		case FUEL:
			showFuel(action.fuel == null ? selectedFuel : action.fuel);
			break;
		case VEHICLE_STATUS:
			describeVehicle();
			break;
		case CAMERA:
			openCamera(action.camera);
			break;
		case CAMERAS:
			if (page != Page.CAMERAS) navigate(Page.CAMERAS);
			speak(parkingState.reverse ? "Vista de retroceso."
					: "Vista 360.",
				parkingState.view.reply);
			break;
		case HOME:
			navigate(Page.HOME);
			break;
		case MAP:
			if (Commands.normalize(heard).contains("demo")) navigate(Page.DEMO_MAP);
			else if (DriveService.active()) openGuidance();
			else openMapPlanning();
			break;
		case FUEL_UNSUPPORTED:
			speak("Este tablero consulta gasolina y GLP.", null);
			break;
		case STATIONS:
			// A "demo" query selects the demo stations. Any other query becomes a real fuel map
			// filter, with a null query treated as empty.
			DemoData.Fuel nextFuel = action.fuel == null ? selectedFuel : action.fuel;
			if ("demo".equals(action.query)) showStations(nextFuel, action.cheapest, action.startRoute);
			else openFuelMap(FuelDirectory.Product.requested(nextFuel, heard), action.cheapest,
					action.query == null ? "" : action.query, "", false);
			break;
		case FACILITO:
			openFuelMap(action.fuel == null ? null
				: FuelDirectory.Product.requested(action.fuel, heard), false, "", "", false);
			break;
		case ROUTE:
			navigateToCommand(action.query);
			break;
		case WEB:
			openWebSearch(action.query);
			break;
		case CHATGPT:
			openChatGPT(action.query);
			break;
		case HELP:
			showHelp();
			break;
		default:
			break;
		}
		// Reached only by cases that fall through the switch. The early returns above either
		// restart listening themselves or leave it to their own speech callbacks.
		restoreWakeListening();
	}

	/**
	 * A page change cancels local model work and hides the keyboard. Leaving search cancels its
	 * lookup. Entering cameras from another page records whether it came from MAP, staying on
	 * cameras keeps the flag, and any other page clears it. The camera page also releases the
	 * model runtime.
	 */
	private void navigate(Page next) {
		if (page != next) cancelLocal();
		if (page != next && shell != null) hideKeyboard(shell);
		if (next != Page.SEARCH && page == Page.SEARCH) cancelLookup();
		returnFromCameraToRoute = next == Page.CAMERAS && page != Page.CAMERAS
			? page == Page.MAP : next != Page.CAMERAS ? false : returnFromCameraToRoute;
		page = next;
		if (page == Page.CAMERAS) QwenRuntime.release();
		render();
	}

	/**
	 * An already open camera page only refreshes its panel. Otherwise it navigates there. Rear,
	 * surround and model views have fixed phrases, and other views say "Cámara" plus the
	 * lower-cased label.
	 */
	private void openCamera(CameraSource.View target) {
		cancelLookup();
		parkingState.open(target);
		if (page == Page.CAMERAS && parking != null) parking.refresh();
		else navigate(Page.CAMERAS);
		String phrase = target == CameraSource.View.REAR ? "Vista de retroceso"
			: target == CameraSource.View.SURROUND ? "Vista cenital"
			: target == CameraSource.View.MODEL ? "Vista 360"
			: "Cámara " + target.label.toLowerCase(NUMBER_LOCALE);
		speak(phrase + ".", target.reply);
	}

	/**
	 * Remembers the fuel as active_fuel. For gasoline with a live sensor reading it speaks the
	 * percentage, plus the range only for manually entered data. Otherwise it speaks the saved
	 * litres and range, adds the distance to the current demo route, and uses the fuel's reply key
	 * only for demo data.
	 */
	private void showFuel(DemoData.Fuel fuel) {
		selectedFuel = fuel;
		preferences.edit().putString("active_fuel", fuel.name()).apply();
		TripFuel state = TripFuel.read(getSharedPreferences("jarvis-fuel",
			MODE_PRIVATE), fuel);
		double obd = fuel == DemoData.Fuel.GASOLINE
			? value(vehicle.current(), ObdData.Signal.GASOLINE) : Double.NaN;
		if (Double.isFinite(obd)) {
			String sensor = "Gasolina al " + number(obd, 0)
				+ " por ciento según la ECU.";
			sensor += state.demo ? "" : " Autonomía según los datos ingresados, "
				+ number(state.rangeKm(), 0) + " kilómetros.";
			speak(sensor, null);
			return;
		}
		String detail = fuel.label + (state.demo ? " de demostración. " : " ingresado manualmente. ")
			+ number(state.amount, state.amount % 1 == 0 ? 0 : 1)
			+ " litros. " + number(state.rangeKm(), 0)
			+ " km de autonomía estimada.";
		if (route != null) detail += " " + route.destination.name + " está a "
			+ number(route.km, 1) + " km.";
		if (page == Page.DEMO_MAP) render();
		speak(detail, state.demo ? fuel.key : null);
	}

	/**
	 * Changes fuel and sort order together and rebuilds, which the station and price pages read.
	 */
	private void changeFilter(DemoData.Fuel fuel, boolean nextCheaper) {
		selectedFuel = fuel;
		cheapest = nextCheaper;
		render();
	}

	/**
	 * Takes the first station of the sorted demo list. With routeNow it routes there at once.
	 * Otherwise it shows the demo map and speaks that station, with a reply key such as
	 * "cheapest_" plus the fuel key.
	 */
	private void showStations(DemoData.Fuel fuel, boolean nextCheaper, boolean routeNow) {
		selectedFuel = fuel;
		cheapest = nextCheaper;
		List<DemoData.Station> options = data.stations(fuel, nextCheaper);
		DemoData.Station first = options.get(0);
		if (routeNow) {
			usePlace(first);
			return;
		}
		navigate(Page.DEMO_MAP);
		speak(first.name + " · " + number(data.route(first).km, 1)
			+ " km · S/ " + number(first.price(fuel), 2)
			+ " por " + fuel.priceUnit + " (demo).",
			(nextCheaper ? "cheapest_" : "nearest_") + fuel.key);
	}

	/**
	 * Replaces the demo route, which the demo map's route card and map read, and announces its
	 * distance and minutes.
	 */
	private void usePlace(DemoData.Place destination) {
		cancelLookup();
		route = data.route(destination);
		navigate(Page.DEMO_MAP);
		speak("Ruta a " + destination.name + " · " + number(route.km, 1) + " km · "
			+ route.minutes + " min estimados.", "route");
	}

	/**
	 * Needs both the drawn demo map and a route. The arrival sentence is spoken when the map
	 * animation calls back.
	 */
	private void drive() {
		if (roadMap == null || route == null) return;
		message = "Simulando el recorrido a " + route.destination.name + "…";
		syncVoiceControls();
		roadMap.animateRoute(() -> speak("Llegaste a "
			+ route.destination.name + " en la simulación.", "arrived"));
	}

	/**
	 * The address is opened as a real route through openNavigation, which rejects an empty entry.
	 */
	private void destinationDialog(String initialAddress) {
		EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setHint("Dirección o lugar");
		input.setText(initialAddress);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		FrameLayout holder = new FrameLayout(this);
		holder.setPadding(dp(20), dp(5), dp(20), 0);
		holder.addView(input, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		new AlertDialog.Builder(this)
			.setTitle("Abrir una ruta real")
			.setView(holder)
			.setNegativeButton("Cancelar", null)
			.setPositiveButton("Abrir", (dialog, which) -> openNavigation(
				input.getText().toString().trim()))
			.show();
	}

	/**
	 * An empty destination only shows a hint. Otherwise the planner looks the address up with
	 * driving requested.
	 */
	private void openNavigation(String destination) {
		if (destination.isEmpty()) {
			message = "Escribe una dirección para trazar la ruta.";
			syncVoiceControls();
			return;
		}
		openFuelMap(null, false, "", destination, true);
	}

	/**
	 * A trailing "en/con/por google maps" is stripped and the remaining address is looked up with
	 * the extra flag: "farmacia central en google maps" searches for "farmacia central". A
	 * trailing "demo", or any phrase said on the demo map, first tries the demo places. A bare
	 * "plaza" or "la plaza central" asks for a full address.
	 */
	private void navigateToCommand(String destination) {
		if (destination.matches("(?iu).*\\s+(?:en|con|por)\\s+(?:google|gugle)\\s+maps?$")) {
			String address = destination.replaceFirst(
				"(?iu)\\s+(?:en|con|por)\\s+(?:google|gugle)\\s+maps?$", "").trim();
			openMapPlanning();
			fuelMap().findAddress(address, true, true);
			return;
		}
		String normalized = Commands.normalize(destination);
		if (normalized.matches(".*\\bdemo$") || page == Page.DEMO_MAP) {
			DemoData.Place demo = data.findPlace(normalized
				.replaceFirst(" (?:en )?demo$", ""));
			if (demo != null) {
				usePlace(demo);
				return;
			}
		}
		if (normalized.matches("(?:la )?plaza(?: central)?")) {
			speak("Dime la dirección completa y la ciudad para iniciar la ruta.", null);
			return;
		}
		openNavigation(destination);
	}

	/**
	 * Coordinates are formatted with Locale.ROOT and seven decimals, so the URI always uses a
	 * decimal point. If Google Maps cannot be opened, a dialog offers to prepare the destination
	 * in the planner instead.
	 */
	void sendToGoogleMaps(MapServices.Place destination) {
		if (!resumed || destination.point == null) {
			speak("Abre de nuevo Ruta para enviar el destino a Google Maps.", null);
			return;
		}
		String coordinates = String.format(Locale.ROOT, "%.7f,%.7f",
			destination.point.lat, destination.point.lon);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("google.navigation:q=" + coordinates + "&mode=d"))
				.setPackage("com.google.android.apps.maps"));
		} catch (ActivityNotFoundException | SecurityException missing) {
			new AlertDialog.Builder(this)
				.setTitle("Google Maps no está disponible")
				.setMessage(destination.name)
				.setNegativeButton("Cerrar", null)
				.setPositiveButton("Preparar en Argos", (dialog, which) -> {
					openMapPlanning();
					fuelMap().selectPlace(destination);
				})
				.show();
		}
	}

	/**
	 * Matches on the normalised command words. "guarda aqui como trabajo" saves the current place
	 * as "trabajo". A request to show the map together with the player or music picks a dashboard
	 * card from the first direction or status word, defaulting to autonomy, and then opens the
	 * map.
	 */
	private boolean handleTravelShortcut(String heard) {
		String normalized = Commands.commandWords(heard);
		if (normalized.equals("favoritos") || normalized.equals("abre favoritos")) {
			openMapPlanning();
			fuelMap().showFavorites();
			return true;
		}
		Matcher save = Pattern.compile(
			"^guarda (?:mi ubicacion|este lugar|aqui) como (.+)$").matcher(normalized);
		if (save.matches()) {
			openMapPlanning();
			fuelMap().saveCurrentFavorite(save.group(1));
			return true;
		}
		if (normalized.matches(
			"^(?:ponme|muestrame|pon|muestra) (?:en pantalla )?.*\\bmapa\\b.*")
			&& normalized.matches(".*\\b(reproductor|musica)\\b.*")
		) {
			TravelDashboard.Card card = normalized.contains("delantera") ? TravelDashboard.Card.FRONT_CAMERA
				: normalized.contains("trasera") ? TravelDashboard.Card.REAR_CAMERA
				: normalized.contains("izquierda") ? TravelDashboard.Card.LEFT_CAMERA
				: normalized.contains("derecha") ? TravelDashboard.Card.RIGHT_CAMERA
				: normalized.contains("estado") ? TravelDashboard.Card.ROUTE_STATUS
				: TravelDashboard.Card.AUTONOMY;
			TravelDashboard.saveCard(this, card);
			if (DriveService.active()) openGuidance();
			else openMapPlanning();
			return true;
		}
		return false;
	}

	/**
	 * Queries over 180 characters are refused. The panel is taken on the UI thread before the
	 * background search. The captured token drops results if another search started or the user
	 * left the search page. An empty result explains the cause differently online and offline.
	 */
	private void openPlaceSearch(String query) {
		if (query.length() > 180) {
			Toast.makeText(this, "Escribe una dirección más corta.", Toast.LENGTH_SHORT).show();
			return;
		}
		FuelMapPanel finder = fuelMap();
		prepareSearch(query, true, "Buscando lugares…");
		int search = lookupToken;
		activeLookup = network.submit(() -> {
			try {
				List<MapServices.Place> places = finder.findPlaces(query);
				runOnUiThread(() -> {
					if (!completeSearch(search)) return;
					searchPlaces = places;
					searchStatus = places.isEmpty() ? RoutePlanner.connected(this)
						? "No encontré el lugar. Agrega el distrito o la ciudad."
						: "Sin coincidencias en la zona guardada. Puedes cambiarla desde Mapa." : "";
					render();
				});
			} catch (Exception unavailable) {
				runOnUiThread(() -> {
					if (completeSearch(search)) {
						searchStatus = "La búsqueda de lugares no respondió. Revisa "
							+ "la conexión o abre una zona guardada.";
						render();
					}
				});
			}
		});
		navigate(Page.SEARCH);
	}

	/**
	 * Stores the query in history and the box, then opens a web search with the query URI-encoded.
	 */
	private void openWebSearch(String query) {
		remember(query);
		setSearchQuery(query);
		openWeb("https://www.google.com/search?q=" + Uri.encode(query));
	}

	/**
	 * A non-empty question is copied to the clipboard for pasting. Wake listening is suspended and
	 * the hand-off flag set before launch. If neither the app nor the web page opens, the flag is
	 * cleared and listening resumes at once.
	 */
	private void openChatGPT(String input) {
		if (!input.isEmpty()) {
			getSystemService(ClipboardManager.class)
				.setPrimaryClip(ClipData.newPlainText("Pregunta para ChatGPT", input));
			remember(input);
			setSearchQuery(input);
		}
		handingOffMicrophone = true;
		WakeService.suspend(true);
		boolean launched = launchInstalledApp("com.openai.chatgpt")
			|| openWeb("https://chatgpt.com/");
		if (launched && !input.isEmpty()) {
			Toast.makeText(this, "Pregunta copiada. Pégala en ChatGPT.", Toast.LENGTH_LONG)
				.show();
		}
		if (!launched) {
			handingOffMicrophone = false;
			restoreWakeListening();
		}
	}

	/**
	 * Returns false when the package has no launch intent or the start fails, so the caller can
	 * try a web fallback.
	 */
	private boolean launchInstalledApp(String packageName) {
		Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
		if (launch == null) return false;
		try {
			startActivity(launch);
			return true;
		} catch (ActivityNotFoundException missing) {
			return false;
		}
	}

	/**
	 * Returns whether a browser accepted the link. Failure is reported in the header message.
	 */
	private boolean openWeb(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (ActivityNotFoundException missing) {
			message = "El enlace requiere un navegador instalado.";
			syncVoiceControls();
			return false;
		}
	}

	/**
	 * Offline with the local model enabled, the question goes to the model instead. Otherwise the
	 * search state is reset, the task is tagged with the new token, and the page switches to
	 * search. An answer is shown and read aloud, and null or an error only sets the status.
	 */
	private void lookup(String query) {
		// Sin conexión, un modelo local activo responde en lugar de la red.
		if (localEnabled() && !RoutePlanner.connected(this)) {
			askLocal(query);
			return;
		}
		prepareSearch(query, false, "Buscando una respuesta…");
		int search = lookupToken;
		activeLookup = network.submit(() -> {
			try {
				KnowledgeLookup.Answer answer = KnowledgeLookup.search(query);
				runOnUiThread(() -> {
					if (!completeSearch(search)) return;
					if (answer == null) {
						searchStatus = "No encontré una respuesta. Prueba con el "
							+ "nombre del tema o con una pregunta más breve.";
						render();
					} else {
						knowledge = answer;
						searchStatus = "";
						render();
						speakKnowledge(false);
					}
				});
			} catch (Exception unavailable) {
				runOnUiThread(() -> {
					if (!completeSearch(search)) return;
					searchStatus = "La consulta de temas necesita conexión. Puedes "
						+ "seguir buscando direcciones guardadas.";
					render();
				});
			}
		});
		navigate(Page.SEARCH);
	}

	/**
	 * All three must hold: a supported runtime, an installed active model, and the automatic
	 * interpretation switch, which defaults to on.
	 */
	private boolean localEnabled() {
		return QwenRuntime.available() && qwen.ready()
			&& preferences.getBoolean("qwen_automatic", true);
	}

	/**
	 * Puts the heard text into the search box, so the user can edit and resubmit it.
	 */
	private void notUnderstood(String command) {
		message = "Oí «" + command + "». Dime qué cámara o dato necesitas.";
		setSearchQuery(command);
		syncVoiceControls();
	}

	/**
	 * Without a usable model or with a blank question, this opens the model settings instead.
	 * Questions that need current facts are refused. Fuel, vehicle and travel phrases are sent
	 * back through handle(). Other questions get up to 72 tokens without a grammar, and only the
	 * answer's first sentence is shown and spoken, provided the search page is still open.
	 */
	private void askLocal(String question) {
		if (!QwenRuntime.available() || !qwen.ready() || question.trim().isEmpty()) {
			showQwenSettings();
			return;
		}
		if (LocalIntent.needsNetwork(question)) {
			speak("Para verificar esa información necesito una fuente actualizada.", null);
			return;
		}
		Commands.Kind kind = Commands.parse(question).kind;
		if (kind == Commands.Kind.FUEL || kind == Commands.Kind.VEHICLE_STATUS
			|| DriveService.isTravelCommand(kind)) {
			handle(question);
			return;
		}
		cancelLocal();
		prepareSearch(question, false, "Consultando Qwen sin conexión…");
		navigate(Page.SEARCH);
		localAnswer = true;
		submitLocal(LocalIntent.answer(question), "", 72, answer -> {
			if (page != Page.SEARCH) return;
			String spoken = LocalIntent.firstSentence(answer);
			if (spoken.isEmpty()) {
				searchStatus = "Qwen no terminó la respuesta. Prueba con una pregunta más breve.";
				render();
				return;
			}
			searchStatus = "";
			knowledge = new KnowledgeLookup.Answer("Qwen3 · respuesta local", spoken, "");
			render();
			speakKnowledge(false);
		});
	}

	/**
	 * Uses the active model. The overload below also accepts an explicit variant for probes.
	 */
	private void submitLocal(String prompt, String grammar, int tokens, Consumer<String> accepted) {
		submitLocal(qwen.active(), prompt, grammar, tokens, accepted);
	}

	/**
	 * Cancels the previous request before submitting, so only one runs. The callback is ignored if
	 * a newer submit or a cancel bumped localToken, or if the activity is finishing. Otherwise it
	 * clears the pending state before passing the answer on.
	 */
	private void submitLocal(QwenModel.Variant variant, String prompt, String grammar,
		int tokens, Consumer<String> accepted) {
		QwenRuntime.cancel(localRequest);
		int token = ++localToken;
		localRequest = QwenRuntime.submit(qwen.file(variant), variant, prompt, grammar,
			tokens, answer -> {
			if (token != localToken || isFinishing() || isDestroyed()) return;
			localRequest = 0;
			localAnswer = false;
			syncVoiceControls();
			accepted.accept(answer);
		});
		syncVoiceControls();
	}

	/**
	 * Without a pending request this does nothing. Otherwise it bumps the token so a late callback
	 * is ignored, and reports a cancelled probe or local answer. While paused, the search page is
	 * flagged for re-rendering on resume.
	 */
	private void cancelLocal() {
		if (localRequest == 0) return;
		localToken++;
		QwenRuntime.cancel(localRequest);
		localRequest = 0;
		if (qwenProbing) {
			qwenProbing = false;
			qwenProbeMessage = "Prueba cancelada.";
			refreshQwenSettings();
		}
		if (localAnswer) {
			localAnswer = false;
			searchStatus = "Consulta local cancelada.";
			refreshSearchOnResume = !resumed;
		}
		syncVoiceControls();
	}

	/**
	 * Clears every trace of the previous search before a new one: pending work, the answer, the
	 * read position and the places. It also stores the query in history and in the box.
	 */
	private void prepareSearch(String query, boolean mapSearch, String status) {
		cancelLocal();
		cancelLookup();
		remember(query);
		setSearchQuery(query);
		resultQuery = query;
		knowledge = null;
		spokenAnswerChars = 0;
		searchPlaces = Collections.emptyList();
		locationSearch = mapSearch;
		searchStatus = status;
	}

	/**
	 * Accepts a result only if its token is still current, the search page is open and the
	 * activity is alive. It then marks the lookup finished, so the page stops treating a search as
	 * in progress.
	 */
	private boolean completeSearch(int search) {
		if (search != lookupToken || page != Page.SEARCH || isFinishing()
			|| isDestroyed()) return false;
		activeLookup = null;
		return true;
	}

	/**
	 * The token is bumped even when nothing runs, so callbacks already posted to the UI thread are
	 * dropped. The status and result query are cleared only when a task was actually cancelled.
	 */
	private void cancelLookup() {
		lookupToken++;
		if (activeLookup != null) {
			activeLookup.cancel(true);
			activeLookup = null;
			searchStatus = "";
			resultQuery = "";
		}
	}

	/**
	 * Builds the voice settings dialog. Each control writes its preference immediately, and the
	 * voice, microphone and speed controls reconfigure VoiceOutput or WakeService on the spot.
	 */
	private void showHelp() {
		LinearLayout root = column();
		root.setPadding(dp(20), dp(5), dp(20), dp(16));
		Switch alwaysListening = new Switch(this);
		alwaysListening.setText("Escuchar «Argos» en segundo plano");
		alwaysListening.setChecked(listeningEnabled());
		alwaysListening.setOnCheckedChangeListener((button, enabled) -> enableListening(enabled));
		root.addView(alwaysListening, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		root.addView(text("Di el nombre y el comando juntos, o di «Argos» y "
			+ "haz una pausa breve.", 14, MUTED, false), full());
		Switch microphone = new Switch(this);
		microphone.setText("Micrófono alternativo");
		microphone.setChecked(preferences.getBoolean("direct_microphone", false));
		microphone.setOnCheckedChangeListener((button, enabled) -> {
			preferences.edit().putBoolean("direct_microphone", enabled).apply();
			WakeService.reloadInput();
		});
		root.addView(microphone, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(47), 0, 7, 0, 0));
		root.addView(text("Pruébalo si tu teléfono o radio no capta bien la voz.", 14,
			MUTED, false), full());
		Switch speech = new Switch(this);
		speech.setText("Respuestas habladas");
		speech.setChecked(!muted);
		speech.setOnCheckedChangeListener((button, enabled) -> {
			muted = !enabled;
			preferences.edit().putBoolean("muted", muted).apply();
			if (muted && speaking) cancelAudio();
		});
		root.addView(speech, gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48), 0, 7, 0, 0));
		root.addView(text("Voz de respuesta", 16, LIGHT, true), full());
		RadioGroup voices = new RadioGroup(this);
		String saved = preferences.getString("voice_preset", VoiceOutput.Preset.CLAUDE.name());
		for (VoiceOutput.Preset preset : VoiceOutput.Preset.values()) {
			RadioButton choice = new RadioButton(this);
			choice.setId(View.generateViewId());
			choice.setText(preset.title);
			choice.setTag(preset);
			voices.addView(choice, new RadioGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
			if (preset.name().equals(saved)) voices.check(choice.getId());
		}
		voices.setOnCheckedChangeListener((group, checked) -> {
			VoiceOutput.Preset chosen = (VoiceOutput.Preset)
				group.findViewById(checked).getTag();
			preferences.edit().putString("voice_preset", chosen.name()).apply();
			voice.configure(preferences);
		});
		root.addView(voices, full());
		// La barra va de 0 a 40 y representa una velocidad de 80 % a 120 %.
		TextView speedLabel = text("Velocidad · "
			+ preferences.getInt("voice_speed", 100) + " %", 14, MUTED, true);
		// Progress 0–40 maps to a speed of 80–120%: a stored 100% sets progress 20, and dragging
		// to 35 stores 115. Only user changes are saved, so the initial setProgress does not write
		// back.
		SeekBar speed = new SeekBar(this);
		speed.setMax(40);
		speed.setProgress(preferences.getInt("voice_speed", 100) - 80);
		speed.setContentDescription("Velocidad de la voz");
		speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
				speedLabel.setText("Velocidad · " + (value + 80) + " %");
				if (user) {
					preferences.edit().putInt("voice_speed", value + 80).apply();
					voice.configure(preferences);
				}
			}
			@Override public void onStartTrackingTouch(SeekBar bar) { }
			@Override public void onStopTrackingTouch(SeekBar bar) { }
		});
		root.addView(speedLabel, gapParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 0, 6, 0, 0));
		root.addView(speed, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(45)));
		root.addView(button("Escuchar muestra", true, () -> say(
			"Hola, soy Argos. La cámara delantera está lista. Te quedan "
				+ "ciento ochenta kilómetros de autonomía.", "listen")),
			new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		root.addView(button("Elegir asistente de Android", false, this::chooseSystemAssistant),
			gapParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45), 0, 7, 0, 0));
		root.addView(text("«Argos, cámara derecha»\n«Argos, precios del GLP»"
			+ "\n«Argos, muestra el JAC en 360»\n"
			+ "«Argos, busca en mapas una farmacia»\n"
			+ "«Argos, abre ChatGPT»", 14, MUTED, false),
			gapParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0));
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(false);
		scroll.addView(root);
		new AlertDialog.Builder(this)
			.setTitle("Voz y comandos")
			.setView(scroll)
			.setPositiveButton("Listo", null)
			.show();
	}

	/**
	 * On Android 10 and later, the system dialog for the assistant role is requested if that role
	 * exists and Argos does not hold it. Otherwise the voice input settings open. A missing screen
	 * is reported in the header.
	 */
	@SuppressWarnings("deprecation")
	private void chooseSystemAssistant() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				RoleManager roles = getSystemService(RoleManager.class);
				if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_ASSISTANT)
					&& !roles.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
					startActivityForResult(roles.createRequestRoleIntent(
						RoleManager.ROLE_ASSISTANT), 29);
					return;
				}
			}
			startActivity(new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS));
		} catch (ActivityNotFoundException | IllegalArgumentException missing) {
			message = "Tu equipo no ofrece ese selector. Puedes activar Argos desde Voz.";
			syncVoiceControls();
		}
	}

	private boolean hasMicrophone() {
		return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
			== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The persisted hands-free switch. It stays off until enabled and is turned off again when
	 * listening cannot start.
	 */
	private boolean listeningEnabled() {
		return preferences.getBoolean("hands_free", false);
	}

	/**
	 * Enabling without the microphone permission only requests it, and the result handler calls
	 * back here. Enabling persists the switch and starts listening. Disabling stops the wake
	 * service and clears the mic state.
	 */
	private void enableListening(boolean wanted) {
		if (wanted && !hasMicrophone()) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
				MIC_PERMISSION);
			return;
		}
		preferences.edit().putBoolean("hands_free", wanted).apply();
		if (wanted) {
			micState = "Preparando escucha sin conexión…";
			message = "Di «Argos» para dar un comando.";
			restoreWakeListening();
		} else {
			WakeService.stop(this);
			micState = "";
			message = "Escucha detenida.";
		}
		syncVoiceControls();
	}

	/**
	 * Bluetooth results reopen the vehicle dialog on a grant. Location results go to the map
	 * panel. A denied microphone clears pending direct input. A granted microphone enables
	 * listening now, or on resume when paused.
	 */
	@SuppressWarnings("deprecation")
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		if (requestCode == OBD_PERMISSION) {
			if (hasBluetoothPermission()) showVehicleSettings();
			else {
				message = "Autoriza Dispositivos cercanos para conectar el OBD-II.";
				syncVoiceControls();
			}
			return;
		}
		if (requestCode == LOCATION_PERMISSION) {
			if (fuelMap != null) fuelMap.onLocationPermission();
			return;
		}
		if (requestCode != MIC_PERMISSION) return;
		if (!hasMicrophone()) {
			WakeService.clearPendingDirectInput();
			message = "Activa el permiso del micrófono para hablar, o usa los "
				+ "botones y el teclado.";
			syncVoiceControls();
			return;
		}
		if (resumed) enableListening(true);
		else enableOnResume = true;
	}

	/**
	 * While speech, a lookup or a local request is running, a tap interrupts it and asks for one
	 * listening turn, turning hands-free on if needed. When idle, the tap just toggles hands-free.
	 */
	private void toggleMicrophone() {
		// Un toque durante audio o una consulta en curso interrumpe y vuelve a escuchar.
		if (VoiceOutput.stopActive(VoiceOutput.activePlayback()) || activeLookup != null
			|| localRequest != 0) {
			voiceInterrupted();
			WakeService.listenOnce();
			if (!listeningEnabled()) enableListening(true);
			else restoreWakeListening();
			return;
		}
		enableListening(!listeningEnabled());
	}

	/**
	 * Un-suspends the wake service whenever hands-free is on and no hand-off is in progress.
	 * Listening starts only if it is not already running, the activity is resumed and the
	 * microphone is granted. If Android refuses, hands-free is switched off and the user is told.
	 */
	private void restoreWakeListening() {
		if (!listeningEnabled() || handingOffMicrophone) return;
		WakeService.suspend(false);
		if (WakeService.isRunning() || !resumed || !hasMicrophone()) return;
		try {
			WakeService.listen(this);
		} catch (IllegalStateException | SecurityException blocked) {
			message = "Android no inició la escucha. Pulsa Activar voz con Argos visible.";
			micState = "";
			preferences.edit().putBoolean("hands_free", false).apply();
			syncVoiceControls();
		}
	}

	/**
	 * Stopping silent output has no side effects. Only when this activity was speaking does
	 * listening restart and the header update.
	 */
	private void cancelAudio() {
		boolean wasSpeaking = speaking;
		voice.stop();
		speaking = false;
		if (wasSpeaking) {
			restoreWakeListening();
			syncVoiceControls();
		}
	}

	/**
	 * Shows and speaks the same text. The reply key is handed to VoiceOutput.
	 */
	private void speak(String text, String reply) {
		speak(text, text, reply);
	}

	void speakRouteStatus(String status) {
		speak(status, null);
	}

	/**
	 * Guidance may start only while the activity is resumed.
	 */
	boolean canStartGuidance() {
		return resumed;
	}

	/**
	 * Lets WakeService take a destination follow-up answer, but only when that answer will
	 * actually be spoken and heard, then asks the question.
	 */
	void promptDestinationChoice(String question, String spokenText) {
		if (!muted && resumed && listeningEnabled()) {
			WakeService.allowDestinationFollowUp();
		}
		speak(question, spokenText, null);
	}

	/**
	 * The message is always shown, while speech plays only when unmuted and resumed, so paused or
	 * muted users still see the reply.
	 */
	private void speak(String message, String text, String reply) {
		this.message = message;
		syncVoiceControls();
		if (muted || !resumed) return;
		say(text, reply);
	}

	private void say(String text, String reply) {
		say(text, reply, () -> { });
	}

	/**
	 * Skips whitespace at the saved position and speaks the next brief fragment. The position
	 * advances only after the fragment plays to the end and only if the same answer is still
	 * shown. Example: after a 120-character first fragment, "continua" resumes at character 120. A
	 * fully read answer gets a closing sentence.
	 */
	private void speakKnowledge(boolean continuation) {
		KnowledgeLookup.Answer source = knowledge;
		int start = spokenAnswerChars;
		while (start < source.text.length()
			&& Character.isWhitespace(source.text.charAt(start))) start++;
		String fragment = VoiceInterruption.briefAnswer(
			source.text.substring(start));
		if (fragment.isEmpty()) {
			speak("Ya leí la respuesta. Puedes hacerme otra pregunta "
				+ "sobre este tema.", null);
			return;
		}
		message = continuation ? source.title
			: source.source.isEmpty() ? "Respuesta local de Qwen."
			: "Respuesta encontrada en Wikipedia.";
		syncVoiceControls();
		int finished = start + fragment.length();
		if (!muted && resumed) say(fragment, null, () -> {
			// Solo avanza si la respuesta no fue reemplazada mientras se leía.
			if (knowledge == source) spokenAnswerChars = finished;
		});
	}

	/**
	 * Playback that completes runs the completion hook and then the shared cleanup. Any other end
	 * runs only the cleanup, so the read position does not advance. speaking is set only if the
	 * playback now active belongs to this activity's VoiceOutput.
	 */
	private void say(String text, String reply, Runnable playedToCompletion) {
		Runnable done = () -> {
			speaking = false;
			restoreWakeListening();
			syncVoiceControls();
		};
		voice.speak(text, reply, false, () -> {
			playedToCompletion.run();
			done.run();
		}, done);
		VoiceOutput.Playback currentPlayback = VoiceOutput.activePlayback();
		speaking = currentPlayback != null && currentPlayback.owner == voice;
		syncVoiceControls();
	}

	/**
	 * The user started talking, so pending lookups and local work are cancelled. On the planner,
	 * an interrupted address lookup or an open address question opens a 15-second window in which
	 * the next unrecognised phrase replaces the address.
	 */
	@Override public void voiceInterrupted() {
		cancelLookup();
		cancelLocal();
		// Abre una ventana de 15 s para corregir la dirección por voz.
		if (page == Page.MAP && !showGuide && fuelMap != null
			&& (fuelMap.interruptAddressLookup() || fuelMap.hasAddressPrompt())) {
			addressCorrectionUntil = SystemClock.elapsedRealtime() + 15_000;
		}
		message = "Te escucho.";
		syncVoiceControls();
	}

	/**
	 * An empty command means only the wake word was heard, so the user is asked to repeat the
	 * command with it.
	 */
	@Override public void voiceCommand(String command) {
		if (command.isEmpty()) {
			message = "Oí «Argos». Repite el nombre y el comando.";
			syncVoiceControls();
			return;
		}
		handle(command);
	}

	/**
	 * The listening status replaces the message only when hands-free is off, and it is kept as
	 * micState only when hands-free is on. On Android 13 and later, notification permission is
	 * requested once, the first time listening starts without it.
	 */
	@Override public void voiceStatus(String status) {
		if (!listeningEnabled() && !status.isEmpty()) message = status;
		micState = listeningEnabled() ? status : "";
		syncVoiceControls();
		if (resumed && status.startsWith("Escuchando")
			&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED
			&& !preferences.getBoolean("asked_notice", false)) {
			preferences.edit().putBoolean("asked_notice", true).apply();
			requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
				NOTICE_PERMISSION);
		}
	}

	@Override public void voiceLevel(float amplitude) {
		if (trace != null) trace.record(amplitude);
	}

	/**
	 * State precedence is speaking, then local model, then paused, then listening, then preparing,
	 * then active. The header shows "Procesando con Qwen…" during local work. It shows the message
	 * when paused, preparing or speaking. Otherwise it shows micState, and it hides when the text
	 * is empty. Views are touched only when their text, accent or selected state changes.
	 */
	private void syncVoiceControls() {
		boolean enabled = listeningEnabled();
		boolean listening = micState.startsWith("Argos te escucha")
			|| micState.startsWith("Te escucho");
		boolean preparing = micState.startsWith("Escuchando");
		boolean talking = VoiceOutput.activePlayback() != null;
		final String state;
		final int accent;
		if (talking) {
			state = "Respondiendo";
			accent = BLUE;
		} else if (localRequest != 0) {
			state = "IA local";
			accent = 0xFF6EEEFF;
		} else if (!enabled) {
			state = "Voz pausada";
			accent = MUTED;
		} else if (listening) {
			state = "Escuchando";
			accent = MINT;
		} else if (preparing) {
			state = "En espera";
			accent = 0xFFA0CCBE;
		} else {
			state = "Voz activa";
			accent = AMBER;
		}
		if (feedback != null) {
			String visible = localRequest != 0 ? "Procesando con Qwen…"
				: !listening && (!enabled || preparing || speaking) ? message : micState;
			if (!TextUtils.equals(visible, feedback.getText())) feedback.setText(visible);
			feedback.setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
		}
		if (trace != null) trace.capture(listening && enabled && !speaking);
		if (voiceIndicator != null && !TextUtils.equals(voiceIndicator.getText(), state)) {
			voiceIndicator.setText(state);
			voiceIndicator.setTextColor(accent);
			voiceIndicator.setBackground(bg(SURFACE, 5, 0));
		}
		if (mic != null) {
			if (voiceIndicatorColor != accent || mic.isSelected() != enabled) {
				voiceIndicatorColor = accent;
				mic.setSelected(enabled);
				mic.setBackground(ripple(listening && enabled ? 0xFF183C3B : SURFACE,
					14, BORDER));
				mic.setImageDrawable(ArgosShell.icon(this, ArgosShell.Icon.MIC,
					accent, 23));
			}
			String action = talking || localRequest != 0 || activeLookup != null
				? "Interrumpir y escuchar. "
				: enabled ? "Pausar voz de Argos. " : "Activar voz de Argos. ";
			mic.setContentDescription(action + state);
		}
	}

	private LinearLayout section(String heading, String help) {
		LinearLayout block = column();
		block.addView(text(heading, wide ? 29 : 25, LIGHT, true), full());
		block.addView(text(help, 13, MUTED, false), full());
		return block;
	}

	/**
	 * Rounded, bordered panel with the same padding in dp on all four sides.
	 */
	private LinearLayout panel(int dpPadding) {
		LinearLayout block = column();
		block.setBackground(bg(PANEL, 16, BORDER));
		int pad = dp(dpPadding);
		block.setPadding(pad, pad, pad, pad);
		return block;
	}

	/**
	 * Adds an equal-weight, 48 dp tall secondary button with a right margin to the row.
	 */
	private void shortcut(LinearLayout row, String label, Runnable action) {
		LinearLayout.LayoutParams params = gapParams(0, dp(48), 0, 0, 6, 0);
		params.weight = 1;
		row.addView(button(label, false, action), params);
	}

	/**
	 * Primary buttons get a mint fill and dark text without a border. Secondary ones get the
	 * surface fill, light text and a border. The minimum sizes are reset so the layout params
	 * alone decide the size, and the label is capped at two lines.
	 */
	private Button button(String label, boolean primary, Runnable action) {
		Button button = new Button(this);
		button.setText(label);
		button.setAllCaps(false);
		button.setTextColor(primary ? BASE : LIGHT);
		button.setTextSize(14);
		button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		button.setGravity(Gravity.CENTER);
		button.setPadding(dp(8), 0, dp(8), 0);
		button.setMinimumWidth(0);
		button.setMinWidth(0);
		button.setMinimumHeight(0);
		button.setMinHeight(0);
		button.setMaxLines(2);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setStateListAnimator(null);
		button.setBackground(ripple(primary ? MINT : SURFACE, 11,
			primary ? 0 : BORDER));
		button.setOnClickListener(view -> action.run());
		return button;
	}

	private TextView text(String value, float sizeSp, int color, boolean strong) {
		TextView label = new TextView(this);
		label.setText(value);
		label.setTextSize(sizeSp);
		label.setTextColor(color);
		label.setTypeface(Typeface.create(strong ? "sans-serif-medium" : "sans-serif",
			Typeface.NORMAL));
		label.setIncludeFontPadding(true);
		return label;
	}

	/**
	 * A stroke colour of 0 means no border.
	 */
	private GradientDrawable bg(int fill, int radiusDp, int stroke) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(dp(radiusDp));
		if (stroke != 0) drawable.setStroke(dp(1), stroke);
		return drawable;
	}

	/**
	 * Wraps the rounded background in a translucent white ripple for touch feedback.
	 */
	private RippleDrawable ripple(int fill, int radiusDp, int stroke) {
		return new RippleDrawable(ColorStateList.valueOf(0x26FFFFFF),
			bg(fill, radiusDp, stroke), null);
	}

	private LinearLayout row() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private LinearLayout.LayoutParams full() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The width and height are already in pixels, while the margins are given in dp and converted
	 * here.
	 */
	private LinearLayout.LayoutParams gapParams(int width, int height, int left,
		int top, int right, int bottom) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
		return params;
	}

	/**
	 * Converts dp to pixels with rounding: 14 dp at density 2.625 is 36.75 and gives 37 px.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Builds a format such as "%.2f" and applies the Peruvian Spanish locale, so 1.5 with 1
	 * decimal uses that locale's decimal separator.
	 */
	private String number(double value, int decimals) {
		return String.format(NUMBER_LOCALE, "%." + decimals + "f", value);
	}

	/**
	 * Page names are written into the saved state and read back with valueOf, so renaming a
	 * constant makes restoring a state saved under the old name throw.
	 */
	private enum Page { HOME, CAMERAS, MAP, VEHICLE, DEMO_MAP, PRICES, SEARCH }
}
