/*
 * Builds a fuel-price map panel entirely in code and drives its station list, address search, GPS
 * tracking, route calculation, offline zones and saved trips for the host activity. UI state sits
 * in plain fields used from main-thread callbacks. Blocking work runs on a two-thread executor and
 * posts results back through runOnUiThread, which drops them once the panel is closed or the host
 * is destroyed. The counters addressGeneration and routeGeneration let a newer request or a
 * cancellation discard the result of an older background job. The host calls setActive to start
 * and stop GPS and dialogs, passes permission results to onLocationPermission, and calls close at
 * the end.
 */
package pe.brimelix.demo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Owns the fuel-map UI and its GPS, search, and routing work. All state is
 * touched on the main thread; network and file work stays off that thread.
 */
final class FuelMapPanel implements LocationListener {
  /**
   * Locale used by number and money, so distances and prices are formatted with Spanish (Peru)
   * conventions rather than the device default.
   */
  private static final Locale ES = new Locale("es", "PE");
  /**
   * ARGB colours for the views built in code; only PANEL is not fully opaque.
   */
  private static final int BACKGROUND = 0xff0b141e;
  private static final int PANEL = 0xf5142330;
  private static final int CONTROL = 0xff1d3041;
  private static final int MINT = 0xff5fe6c7;
  private static final int LIGHT = 0xffeff7f8;
  private static final int MUTED = 0xffa6b8c3;
  private static final int AMBER = 0xffffce91;
  /**
   * Request code sent with the location permission request in requestGps.
   */
  static final int LOCATION_PERMISSION = 17;

  private final MainActivity host;
  /**
   * Shared by catalog loading, address lookups, routing, stop checks, zone work and trip files, so
   * at most two of these run at once. close calls shutdownNow on it, so no work may be queued
   * after close.
   */
  private final ExecutorService online = Executors.newFixedThreadPool(2);
  private final MapServices services = new MapServices();
  private final SavedPlaces favorites;
  private final PlaceIndex places;

  private SharedPreferences preferences;
  private VoiceOutput voice;
  private FuelPublication source;
  private MapZones zones;
  private OfflineRoutes localRoutes;
  private AtomicFile savedTrip;
  private LocationManager gpsManager;

  private FrameLayout root;
  private FuelMapView map;
  private EditText query, stationQuery;
  private TextView status, detail, dateView, resultLabel;
  private Button productButton, sortButton, rangeButton, stationsButton,
      guideButton, gpsButton;
  private LinearLayout searchBar, summary, routeActions, stationControls;
  private AlertDialog stationDialog, addressDialog;
  private QuoteAdapter list;
  /**
   * Starts as LPG, but the constructor replaces it right away with the product saved in
   * preferences.
   */
  private FuelDirectory.Product product = FuelDirectory.Product.LPG;
  private int rangeKm = 15;
  /**
   * Trimmed district or station text. While it is non-empty, updateQuotes ignores rangeKm.
   */
  private String filter = "";
  private boolean cheapest;
  private boolean active;
  private boolean closed;
  private boolean refreshing;
  /**
   * Blocks a second permission request while one is open; onLocationPermission clears it.
   */
  private boolean locationPermissionPending;
  /**
   * True while this panel is registered with LocationManager. Every removeUpdates call checks it
   * first.
   */
  private boolean gpsListening;
  /**
   * Set when centring was asked for before any fix existed; the next accepted fix centres the map
   * and clears it.
   */
  private boolean centerWhenLocated;
  /**
   * A route is waiting for precise permission or a fresh fix. onLocationChanged and
   * resumePermissionActions consume it.
   */
  private boolean requestRouteWithFix;
  /**
   * startGuidance was deferred until precise location permission exists.
   */
  private boolean guideAfterPermission;
  /**
   * startGuidance was deferred because the host could not start guidance yet; resumeReadyGuidance
   * retries it.
   */
  private boolean guidanceReady;
  /**
   * Tells the next calculateRoute to start guidance once the route arrives and to speak a failure
   * message.
   */
  private boolean narrateRoute;
  /**
   * When set, the next chosen address goes to Google Maps through the host instead of becoming the
   * destination.
   */
  private boolean handoffToGoogle;
  /**
   * searchingAddress marks a lookup in flight. directAddressSearch records whether that lookup was
   * immediate, and only immediate lookups survive setActive(false) or can be stopped by
   * interruptAddressLookup.
   */
  private boolean searchingAddress;
  private boolean directAddressSearch;
  /**
   * A route calculation is in flight. It blocks requestRoute and disables the route button.
   */
  private boolean routing;
  /**
   * Each background lookup or route captures the current value and applies its result only if the
   * value is unchanged. Any bump cancels it.
   */
  private int addressGeneration;
  private int routeGeneration;
  private FuelDirectory directory;
  /**
   * Volatile because findPlaces reads it on executor threads.
   */
  private volatile FuelDirectory.Point gps;
  /**
   * Fix accuracy in metres. It is 1000 when the fix carries none, which fails the 300 m freshness
   * test.
   */
  private float accuracy;
  /**
   * Fix time in the SystemClock.elapsedRealtime clock, in milliseconds.
   */
  private long receivedLocation;
  /**
   * Selected station, or null. acceptCatalog re-resolves it by id whenever a newer catalog
   * arrives.
   */
  private FuelDirectory.Station station;
  private MapServices.Place destination;
  /**
   * route is the current calculated route. refuel is the stop that route passes through; both
   * change together only when a calculation succeeds.
   */
  private MapServices.Route route;
  private MapServices.Place refuel;
  /**
   * Open offline zone. Volatile because findPlaces reads it on executor threads.
   */
  private volatile MapZones.Zone currentZone;
  /**
   * Lets only one zone or road download run at a time.
   */
  private boolean managingZones;
  /**
   * Makes the next calculateRoute use downloaded roads even when online. calculateRoute and
   * setDestination reset it.
   */
  private boolean forceOffline;
  private boolean speaking;
  /**
   * Blocks a second stop search while one is checking road distances.
   */
  private boolean planningStop;
  /**
   * Kept so resize can change the widths of the search bar and the summary card.
   */
  private FrameLayout.LayoutParams searchLayout, summaryLayout;

  FuelMapPanel(MainActivity host) {
    this.host = host;
    favorites = new SavedPlaces(host);
    places = new PlaceIndex(host);
    preferences = host.getSharedPreferences("jarvis-fuel", MainActivity.MODE_PRIVATE);
    voice = new VoiceOutput(host);
    source = new FuelPublication(host);
    zones = new MapZones(host);
    localRoutes = new OfflineRoutes(host);
    savedTrip = new AtomicFile(new File(host.getFilesDir(), "viaje-guardado.json"));
    gpsManager = host.getSystemService(LocationManager.class);
    product = FuelDirectory.Product.fromSaved(preferences.getString("product", "LPG"));
    // Views are built before any background work is queued, because the posted callbacks write
    // into them through updateQuotes and updateDestination.
    render();
    online.execute(() -> {
      try {
        FuelDirectory loaded = source.load();
        runOnUiThread(() -> {
          // Installs the stored catalog only if a refresh has not already installed one. The map
          // fits to results when a text filter was set in the meantime, for example by showFuel.
          if (directory == null) acceptCatalog(loaded, !filter.isEmpty());
          // When the panel is visible, a quiet online check follows the local load.
          if (active) refresh(true);
        });
      } catch (Exception error) {
        // On failure directory stays null, so the date line keeps its loading text and the list
        // stays empty until a refresh works.
        runOnUiThread(() -> notice("No pude abrir los precios. Toca Actualizar."));
      }
    });
    // Reopens the last used offline zone off the main thread.
    restoreZone();
  }

  View view() {
    return root;
  }

  void setActive(boolean value) {
    // Returns when closed or unchanged, so repeated calls neither restart GPS nor reopen dialogs.
    if (closed || active == value) return;
    active = value;
    if (value) {
      setGuideAvailable(DriveService.active());
      refresh(true);
      // Numbered destination choices outlive deactivation, because hideAddressPrompt closes only
      // the dialog, so they are shown again here.
      if (!addressChoices.isEmpty()) showAddressChoices(addressChoices, true);
      if (hasLocation()) {
        // Centres on the first fix only when nothing else should move the camera: no route
        // waiting, no fix yet, no destination and no text filter.
        startGps(
            !requestRouteWithFix && gps == null && destination == null
                && filter.isEmpty());
      }
      // A pending route or guidance needs precise permission. Without it, permission is asked
      // again; otherwise the deferred actions continue.
      if ((requestRouteWithFix || guideAfterPermission)
          && !hasPreciseLocation()) requestGps(requestRouteWithFix);
      else resumePermissionActions();
      // Posted to the query view's queue so guidance resumes after this call finishes.
      if (guidanceReady) query.post(this::resumeReadyGuidance);
    } else {
      // A typed lookup is dropped by bumping the generation. An immediate lookup keeps running and
      // still delivers its result while inactive.
      if (searchingAddress && !directAddressSearch) {
        addressGeneration++;
        searchingAddress = false;
        notice("");
      }
      // dismiss triggers the listener that sets stationDialog back to null.
      if (stationDialog != null) stationDialog.dismiss();
      hideAddressPrompt();
      if (speaking) {
        voice.stop();
        speaking = false;
      }
      // GPS listening stops while the panel is hidden.
      if (gpsListening) gpsManager.removeUpdates(this);
      gpsListening = false;
    }
  }

  /**
   * setActive(false) must run before closed is set, because setActive returns early once closed is
   * true. GPS started while the panel was inactive is removed here, as setActive(false) then does
   * nothing. shutdownNow() interrupts running network and file work.
   */
  void close() {
    setActive(false);
    closed = true;
    if (gpsListening) gpsManager.removeUpdates(this);
    gpsListening = false;
    if (map != null) map.close();
    voice.close();
    online.shutdownNow();
  }

  void resize(int width) {
    // With a width of 500 or more the search bar and summary get fixed widths of 470 and 390 dp;
    // narrower widths stretch them across the screen.
    searchLayout.width = width >= 500 ? dp(470) : FrameLayout.LayoutParams.MATCH_PARENT;
    summaryLayout.width = width >= 500 ? dp(390) : FrameLayout.LayoutParams.MATCH_PARENT;
    searchBar.setLayoutParams(searchLayout);
    summary.setLayoutParams(summaryLayout);
  }

  void setGuideAvailable(boolean available) {
    guideButton.setVisibility(available ? View.VISIBLE : View.GONE);
  }

  private boolean isDestroyed() {
    return closed || host.isDestroyed();
  }

  private void runOnUiThread(Runnable action) {
    // Every background result comes back through here and is dropped once the panel is closed or
    // the host is destroyed.
    host.runOnUiThread(() -> { if (!isDestroyed()) action.run(); });
  }

  /**
   * Children added later draw above earlier ones in the FrameLayout: the full-screen map first,
   * then the search bar at the top, the GPS button at the top end, the summary card at the bottom
   * and the credits at the bottom end.
   */
  private void render() {
    root = new FrameLayout(host);
    root.setBackgroundColor(BACKGROUND);

    map = new FuelMapView(host, this::selectStation);
    // A pin on the map opens the favorite form for that point, with no name preset.
    map.onPin(point -> favoriteForm(null, point, ""));
    root.addView(map, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    searchBar = row();
    searchBar.setGravity(Gravity.CENTER_VERTICAL);
    searchBar.setPadding(dp(7), dp(5), dp(5), dp(5));
    searchBar.setBackground(shape(PANEL, 15));
    query = input("Dirección o lugar", "");
    query.setBackground(shape(PANEL, 9));
    query.setTextSize(16);
    query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // The keyboard search action runs the same lookup as Buscar. Other actions return false and
    // keep their default handling.
    query.setOnEditorActionListener((textView, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
      searchAddress(query.getText().toString(), false);
      return true;
    });
    // Width 0 with weight 1 lets the field take whatever space the fixed-width buttons leave.
    searchBar.addView(query, new LinearLayout.LayoutParams(0, dp(48), 1));
    searchBar.addView(button("Buscar", true, () -> searchAddress(query.getText().toString(), false)),
        new LinearLayout.LayoutParams(dp(76), dp(48)));
    Button favoritesButton = button("★", false, this::showFavorites);
    favoritesButton.setContentDescription("Favoritos");
    searchBar.addView(favoritesButton, new LinearLayout.LayoutParams(dp(46), dp(48)));
    searchLayout = overlay(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START, 12, 10, 12, 0);
    root.addView(searchBar, searchLayout);

    gpsButton = button("GPS", false, () -> requestGps(false));
    gpsButton.setContentDescription("Centrar en mi ubicación");
    root.addView(gpsButton, overlay(dp(58), dp(52), Gravity.TOP | Gravity.END, 0, 76, 12, 0));

    summary = column();
    summary.setPadding(dp(9), dp(7), dp(9), dp(7));
    summary.setBackground(shape(PANEL, 15));
    detail = text("", 16, LIGHT, true);
    detail.setMaxLines(3);
    detail.setEllipsize(TextUtils.TruncateAt.END);
    summary.addView(detail, full());
    routeActions = row();
    summary.addView(routeActions, full());

    LinearLayout controls = row();
    stationsButton = button("Grifos", true, this::showStations);
    controls.addView(stationsButton, weight(1.25f, 48));
    guideButton = button("Guía", true, host::openGuidance);
    controls.addView(guideButton, weight(0.85f, 48));
    controls.addView(button("Opciones", false, this::showMapOptions), weight(1, 48));
    summary.addView(controls, full());

    status = text("", 13, MUTED, false);
    status.setMaxLines(2);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setVisibility(View.GONE);
    summary.addView(status, below(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, 4));
    summaryLayout = overlay(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START, 12, 0, 12, 24);
    root.addView(summary, summaryLayout);

    TextView credits = text("© OpenStreetMap · OSRM / BRouter", 11, LIGHT, false);
    credits.setPadding(dp(6), dp(3), dp(6), dp(3));
    credits.setBackground(shape(PANEL, 5));
    credits.setOnClickListener(value -> sources());
    root.addView(credits, overlay(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END, 0, 0, 5, 2));

    // The station controls are built now although they only appear in the station dialog, because
    // updateQuotes writes to productButton, dateView, resultLabel and the list.
    createStationControls();
    updateQuotes(false);
    updateDestination();
  }

  /**
   * Built once and reused by every station dialog. The list reads the quotes field through
   * QuoteAdapter.
   */
  private void createStationControls() {
    stationControls = column();
    stationControls.setPadding(dp(16), dp(10), dp(16), dp(4));
    LinearLayout buttons = row();
    productButton = button("", true, this::chooseProduct);
    buttons.addView(productButton, weight(1, 48));
    rangeButton = button("", false, this::chooseRange);
    buttons.addView(rangeButton, weight(0.95f, 48));
    // Toggles between price order and distance order, then searches again.
    sortButton = button("", false, () -> {
      cheapest = !cheapest;
      updateQuotes(false);
    });
    buttons.addView(sortButton, weight(1.15f, 48));
    stationControls.addView(buttons, full());
    LinearLayout filters = row();
    stationQuery = input("Distrito o grifo", filter);
    stationQuery.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    stationQuery.setOnEditorActionListener((textView, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
      filterByText();
      return true;
    });
    filters.addView(stationQuery, new LinearLayout.LayoutParams(0, dp(48), 1));
    filters.addView(button("Filtrar", false, this::filterByText), rightOf(dp(69), dp(48), 6));
    stationControls.addView(filters, below(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, 6));
    dateView = text("", 12, AMBER, false);
    stationControls.addView(dateView, below(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, 8));
    resultLabel = text("", 13, MUTED, false);
    stationControls.addView(resultLabel, below(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, 3));
    ListView listView = new ListView(host);
    listView.setDividerHeight(dp(1));
    list = new QuoteAdapter();
    listView.setAdapter(list);
    // position indexes the current quotes list. The dialog is dismissed before the station becomes
    // the destination.
    listView.setOnItemClickListener((parent, view, position, id) -> {
      stationDialog.dismiss();
      selectStation(quotes.get(position).station);
    });
    // List height is the screen height in dp minus 237, clamped to 101 to 320 dp. For example, 640
    // gives 403, clamped to 320; 500 gives 263; 300 gives 63, raised to 101.
    int screenHeightDp = host.getResources().getConfiguration().screenHeightDp;
    stationControls.addView(listView, below(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(Math.max(101, Math.min(320, screenHeightDp - 237))), 6));
  }

  private void showStations() {
    // Only one station dialog at a time, and only while the panel is visible.
    if (stationDialog != null || !active) return;
    // A view can have only one parent, so the reused controls are detached from the previous
    // dialog before setView.
    ViewGroup previous = (ViewGroup) stationControls.getParent();
    if (previous != null) previous.removeView(stationControls);
    stationQuery.setText(filter);
    stationDialog = new AlertDialog.Builder(host)
        .setTitle("Grifos por combustible")
        .setView(stationControls)
        .setPositiveButton("Listo", null)
        .create();
    // Clearing the reference lets the next showStations build a new dialog.
    stationDialog.setOnDismissListener(value -> stationDialog = null);
    stationDialog.show();
  }

  void openStations() {
    showStations();
  }

  private void chooseProduct() {
    new AlertDialog.Builder(host)
        .setTitle("Combustible")
        .setItems(new String[] {"Gasolina", "GLP"}, (dialog, which) -> {
          // Item 1 is GLP; item 0 leads on to the gasoline grade list.
          if (which == 1) selectProduct(FuelDirectory.Product.LPG);
          else chooseGasolineGrade();
        })
        .setNegativeButton("Cancelar", null)
        .show();
  }

  private void chooseGasolineGrade() {
    FuelDirectory.Product[] choices = {
        FuelDirectory.Product.REGULAR, FuelDirectory.Product.PREMIUM,
        FuelDirectory.Product.GASOLINE_REGULAR,
        FuelDirectory.Product.GASOLINE_PREMIUM, FuelDirectory.Product.GASOLINE_84
    };
    // Labels are built in the same order as choices, so the picked index maps straight back to a
    // product.
    String[] labels = new String[choices.length];
    for (int index = 0; index < choices.length; index++) labels[index] = choices[index].title;
    new AlertDialog.Builder(host)
        .setTitle("Tipo de gasolina")
        .setItems(labels, (dialog, which) -> selectProduct(choices[which]))
        .show();
  }

  private void selectProduct(FuelDirectory.Product value) {
    product = value;
    // Saving the enum name lets the constructor restore it through fromSaved.
    preferences.edit().putString("product", product.name()).apply();
    updateQuotes(false);
    updateDestination();
  }

  private void showMapOptions() {
    String[] labels = {
        "Mapas sin conexión", "Viaje guardado", "Actualizar precios",
        "Comparar CSV local", "Acercar mapa", "Alejar mapa", "Fuentes de datos"
    };
    new AlertDialog.Builder(host)
        .setTitle("Opciones del mapa")
        .setItems(labels, (dialog, which) -> {
          // The indexes here must stay in step with the order of labels.
          if (which == 0) showZones();
          else if (which == 1) loadTrip();
          else if (which == 2) refresh(false);
          else if (which == 3) host.showImportedPrices();
          else if (which == 4) map.zoomBy(1);
          else if (which == 5) map.zoomBy(-1);
          else if (which == 6) sources();
        })
        .setNegativeButton("Cerrar", null)
        .show();
  }

  /**
   * Margins are given in dp and converted here.
   */
  private FrameLayout.LayoutParams overlay(int width, int height, int gravity,
      int left, int top, int right, int bottom) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
    params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
    return params;
  }

  /**
   * An empty message hides the status line. Calls after close are ignored.
   */
  private void notice(String value) {
    if (isDestroyed()) return;
    status.setText(value);
    status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
  }
  /**
   * quotes is the current search result, shared by QuoteAdapter, the list click handler and the
   * map. It is replaced, never edited in place.
   */
  private List<FuelDirectory.Quote> quotes = Collections.emptyList();
  /**
   * Up to five numbered choices waiting for a voice answer. Empty means no destination prompt is
   * open.
   */
  private List<MapServices.Place> addressChoices = Collections.emptyList();

  private void updateQuotes(boolean fit) {
    dateView.setText(directory == null ? "Cargando corte de precios…"
        : "Corte " + FuelPublication.displayDate(directory.date)
            + " · precios referenciales");
    productButton.setText(product.title);
    stationsButton.setText("Grifos · " + product.title);
    sortButton.setText(cheapest ? "Menor precio" : "Distancia");
    rangeButton.setText(gps != null && rangeKm != 0 ? rangeKm + " km" : "Todo Perú");
    gpsButton.setContentDescription(
        gps == null ? "Obtener mi ubicación" : "Centrar en mi ubicación");
    // Until a catalog exists only the labels change, and quotes keeps its previous value.
    if (directory == null) return;
    // A text filter overrides the radius. With an empty filter and rangeKm 15 the search uses 15;
    // with a district filter it uses 0.
    quotes = directory.search(product, filter, gps, filter.isEmpty() ? rangeKm : 0, cheapest);
    resultLabel.setText(quotes.isEmpty() ? "Sin grifos para este filtro"
        : quotes.size() + " grifos · " + product.title
            + (gps != null ? " · distancia en línea recta"
                : " · activa GPS para ver distancia"));
    list.notifyDataSetChanged();
    // The selected station's id is passed so the map can mark it among the quotes.
    map.showQuotes(quotes, station == null ? null : station.id);
    map.showGps(gps);
    // Fitting centres on the first quote that has coordinates, at zoom 12.7. If none has
    // coordinates, the camera stays where it is.
    if (fit) {
      for (FuelDirectory.Quote quote : quotes) {
        if (quote.station.point != null) {
          map.center(quote.station.point, 12.7);
          break;
        }
      }
    }
  }

  /**
   * A quiet refresh is skipped when no catalog is loaded yet, when offline, or when the source
   * says no check is due. A loud one skips only if another refresh is running.
   */
  private void refresh(boolean quiet) {
    if (refreshing || quiet && (directory == null || !connected()
        || !source.shouldCheck())) return;
    refreshing = true;
    if (!quiet) notice("Consultando el último corte publicado…");
    online.execute(() -> {
      try {
        FuelDirectory loaded = source.refresh(quiet);
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          refreshing = false;
          // A null result installs nothing and shows no message.
          if (loaded == null) return;
          // Only a strictly newer date counts as a change. A same-date catalog is still installed,
          // but the loud message says the source has no newer cut.
          boolean changed = directory == null
              || loaded.date.compareTo(directory.date) > 0;
          acceptCatalog(loaded, false);
          if (!quiet) {
            notice(changed ? "Corte de precios actualizado."
                : "La fuente aún tiene el corte mostrado.");
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          refreshing = false;
          if (!quiet) notice("No pude consultar un corte nuevo. Se conservan los datos disponibles.");
        });
      }
    });
  }

  void acceptCatalog(FuelDirectory loaded, boolean fit) {
    // Catalogs older than the current one are ignored. A catalog with an equal date replaces it.
    if (loaded == null || isDestroyed()
        || directory != null && loaded.date.compareTo(directory.date) < 0) return;
    directory = loaded;
    // Stations are matched by id in the new catalog. If the id is gone, the selection is cleared
    // while the destination stays.
    if (station != null) {
      String selectedId = station.id;
      station = null;
      for (FuelDirectory.Station candidate : directory.stations) {
        if (candidate.id.equals(selectedId)) {
          station = candidate;
          break;
        }
      }
      updateQuotes(fit);
      updateDestination();
      return;
    }
    updateQuotes(fit);
    updateDestination();
  }

  private void filterByText() {
    dismissKeyboard(stationQuery);
    filter = stationQuery.getText().toString().trim();
    // A non-empty filter also centres the map on the first matching station.
    updateQuotes(!filter.isEmpty());
  }

  private void chooseRange() {
    // A radius needs a position, so without a fix this asks for GPS instead of showing the
    // options.
    if (gps == null) {
      requestGps(false);
      return;
    }
    // Indexes line up with the labels; 0 stands for no limit.
    int[] options = {5, 15, 50, 0};
    new AlertDialog.Builder(host)
        .setTitle("Radio desde tu ubicación")
        .setItems(new String[] {"5 km", "15 km", "50 km", "Todo Perú"}, (dialog, which) -> {
          rangeKm = options[which];
          // The text filter is cleared because it would otherwise override the chosen radius.
          filter = "";
          stationQuery.setText("");
          updateQuotes(false);
        })
        .show();
  }

  /**
   * Entry point for commands from outside the panel. A null product keeps the current one, and
   * unlike selectProduct the choice is not saved. A null location clears the filter. present opens
   * the station dialog, which showStations only does while the panel is visible.
   */
  void showFuel(FuelDirectory.Product value, boolean ordered, String location,
      boolean present) {
    if (value != null) product = value;
    cheapest = ordered;
    filter = location == null ? "" : location.trim();
    stationQuery.setText(filter);
    updateQuotes(!filter.isEmpty());
    updateDestination();
    if (present) showStations();
  }

  void findAddress(String address, boolean immediate) {
    findAddress(address, immediate, false);
  }

  /**
   * Fills the search box first so the user sees what is being looked up.
   */
  void findAddress(String address, boolean immediate, boolean handoffToGoogleMaps) {
    query.setText(address);
    searchAddress(address, immediate, handoffToGoogleMaps);
  }

  void selectPlace(MapServices.Place place) {
    clearAddressPrompt();
    setDestination(place, null);
    notice("");
  }

  /**
   * Returns false when no route exists. Otherwise it opens the autonomy dialog and speaks the same
   * summary.
   */
  boolean describeTrip() {
    if (route == null) return false;
    travelDialog();
    sayTrip(route, profile());
    return true;
  }

  private void searchAddress(String address, boolean immediate) {
    searchAddress(address, immediate, false);
  }

  private void searchAddress(String address, boolean immediate,
      boolean handoffToGoogleMaps) {
    String requested = address.trim();
    // Accepts 1 to 180 characters after trimming. Anything else only gets the prompt message,
    // spoken when immediate.
    if (requested.isEmpty() || requested.length() > 180) {
      addressFeedback("Dime una dirección o un lugar en Perú.", immediate);
      return;
    }
    clearAddressPrompt();
    handoffToGoogle = handoffToGoogleMaps;
    // An immediate request first cancels route work still pending for the old destination.
    if (immediate) { cancelRouteWork(); updateDestination(); }
    dismissKeyboard();
    // Any later search, setDestination, cancellation or deactivation of a typed search bumps the
    // counter, so this lookup's result is then dropped.
    int generation = ++addressGeneration;
    // Saved favorites are checked before any network or offline search and answer at once.
    List<SavedPlaces.Favorite> saved = favorites.matching(requested);
    if (!saved.isEmpty()) {
      List<MapServices.Place> matches = new ArrayList<>();
      for (SavedPlaces.Favorite favorite : saved) matches.add(favorite.place());
      addressResults(matches, requested, immediate);
      return;
    }
    // For an immediate request that SavedPlaces.personal accepts but that matches no saved
    // favorite, no search is run.
    if (immediate && SavedPlaces.personal(requested)) {
      clearAddressPrompt();
      addressFeedback("Ese favorito todavía no está guardado. Puedes agregarlo desde Favoritos.", true);
      return;
    }
    searchingAddress = true;
    directAddressSearch = immediate;
    notice("Buscando la dirección…");
    online.execute(() -> {
      try {
        List<MapServices.Place> matches = findPlaces(requested);
        runOnUiThread(() -> {
          if (generation != addressGeneration) return;
          searchingAddress = false;
          // A typed result is shown only while visible; an immediate one is delivered even when
          // the panel is hidden.
          if (active || immediate) addressResults(matches, requested, immediate);
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (generation != addressGeneration) return;
          searchingAddress = false;
          addressFeedback("No pude buscar el lugar. Revisa la conexión o abre una zona "
                  + "descargada.", immediate);
        });
      }
    });
  }

  /**
   * Runs on an executor thread. It tries in turn: a bundled main city, a nearby bundled match,
   * online search, the open zone, any bundled match, a downloaded zone by name, then the
   * remembered zone file. It ends by rethrowing the online error or returning an empty list.
   */
  List<MapServices.Place> findPlaces(String address) throws Exception {
    MapServices.Place bundledPrimaryCity = zones.bundledCity(address);
    if (bundledPrimaryCity != null) return Collections.singletonList(bundledPrimaryCity);
    // Read once so the same zone is used for both the search focus and the offline lookup, even if
    // another zone is activated meanwhile.
    MapZones.Zone availableZone = currentZone;
    // Results are biased toward the GPS fix, else the open zone's centre, else nothing.
    FuelDirectory.Point searchFocus =
        gps != null ? gps : availableZone == null ? null : availableZone.info.center;
    List<MapServices.Place> bundledMatches;
    // A failure reading the bundled index only removes that source.
    try { bundledMatches = places.bundled(address, searchFocus); }
    catch (IOException error) { bundledMatches = Collections.emptyList(); }
    // A bundled match wins early when there is no focus, when the first match is under 60 km from
    // the focus, or when the text names one of the three listed cities. For example, a first match
    // 80 km from the fix is held back and used only if online and zone search find nothing.
    boolean usefulBundledMatch = !bundledMatches.isEmpty()
        && (searchFocus == null || searchFocus.distanceKm(bundledMatches.get(0).point) < 60
            || PlaceIndex.words(address).matches(".*\\b(piura|castilla|chiclayo)\\b.*"));
    if (usefulBundledMatch) return bundledMatches;
    Exception searchError = null;
    if (connected()) {
      try {
        List<MapServices.Place> matches = services.addresses(address, searchFocus);
        if (!matches.isEmpty()) return matches;
      } catch (InterruptedException error) {
        throw error;
      } catch (Exception error) {
        // Offline sources may still answer; the online failure is reported only if they do not.
        searchError = error;
      }
    }
    if (availableZone != null) {
      List<MapServices.Place> offlineMatches = availableZone.find(address);
      if (!offlineMatches.isEmpty()) return offlineMatches;
    }
    if (!bundledMatches.isEmpty()) return bundledMatches;
    String query = Commands.normalize(address);
    // The remembered zone file is searched only when no zone is open.
    String selectedZone = availableZone == null ? preferences.getString("current_zone", "") : "";
    for (MapZones.Info saved : zones.downloaded()) {
      if (saved.named(query)) return Collections.singletonList(
          new MapServices.Place(saved.name, saved.center));
      if (saved.file.getName().equals(selectedZone)) {
        List<MapServices.Place> offlineMatches = zones.open(saved).find(address);
        if (!offlineMatches.isEmpty()) return offlineMatches;
      }
    }
    if (searchError != null) throw searchError;
    return Collections.emptyList();
  }

  private void addressResults(List<MapServices.Place> matches, String requested,
      boolean immediate) {
    // The empty-result message depends on connectivity: online it asks for more detail, offline it
    // points to another zone.
    if (matches.isEmpty()) {
      addressFeedback(connected()
          ? "No encontré ese lugar. Agrega el distrito o la ciudad."
          : "Sin coincidencias en la zona descargada. Abre otra zona en Opciones.",
          immediate);
      return;
    }
    notice("");
    // One match is taken at once. With several, an immediate request lets exactLocality pick one;
    // when it returns null the user chooses.
    MapServices.Place best = matches.size() == 1 ? matches.get(0)
        : immediate ? MapServices.exactLocality(requested, matches) : null;
    if (best != null) addressChosen(best, immediate);
    else {
      // Only immediate requests keep up to five numbered choices for a voice answer. Typed
      // requests show all matches unnumbered and keep none.
      addressChoices = immediate
          ? matches.subList(0, Math.min(matches.size(), 5))
          : Collections.emptyList();
      // When hidden, the kept choices are shown later by setActive(true).
      if (active) showAddressChoices(immediate ? addressChoices : matches, immediate);
    }
  }

  private void showAddressChoices(List<MapServices.Place> matches, boolean numbered) {
    String[] labels = new String[matches.size()];
    for (int index = 0; index < labels.length; index++) {
      labels[index] = (numbered ? (index + 1) + ". " : "")
          + matches.get(index).name;
    }
    addressDialog = new AlertDialog.Builder(host)
        .setTitle("Elige el destino")
        .setItems(labels, (dialog, which) -> addressChosen(matches.get(which), numbered))
        .setNegativeButton("Cancelar", null)
        .create();
    // Compares identity, so a dialog dismissed through hideAddressPrompt, which nulls the field
    // first, leaves the pending choices in place.
    addressDialog.setOnDismissListener(value -> {
      if (addressDialog == value) clearAddressPrompt();
    });
    addressDialog.show();
    // The spoken prompt names the first two choices. Numbered lists always hold at least two,
    // since a single match is chosen directly.
    if (numbered) {
      host.promptDestinationChoice(
          "Di el número, pide detalles o corrige el destino.",
          "¿Uno, " + shortPlace(matches.get(0))
              + ", o dos, " + shortPlace(matches.get(1)) + "?");
    }
  }

  private static String shortPlace(MapServices.Place place) {
    // Keeps the first two comma parts, clipped to 40 and 28 characters. "A, B, C, D" splits into
    // "A", " B" and " C, D" and becomes "A, B".
    String[] parts = place.name.split(",", 3);
    return VoiceInterruption.concise(parts[0].trim(), 40)
        + (parts.length > 1 ? ", " + VoiceInterruption.concise(parts[1].trim(), 28) : "");
  }

  /**
   * Unlike hideAddressPrompt, this also drops the pending choices and the Google Maps handoff.
   */
  private void clearAddressPrompt() {
    addressChoices = Collections.emptyList();
    handoffToGoogle = false;
    hideAddressPrompt();
  }

  private void hideAddressPrompt() {
    AlertDialog dialog = addressDialog;
    addressDialog = null;
    WakeService.clearDestinationFollowUp();
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
  }

  boolean chooseAddressByVoice(String value) {
    if (addressChoices.isEmpty()) return false;
    // A request for details on choice n repeats that choice's full name and keeps the prompt open.
    int detail = VoiceInterruption.choiceDetail(value);
    if (detail > 0 && detail <= addressChoices.size()) {
      String detailedDestination = addressChoices.get(detail - 1).name;
      host.promptDestinationChoice(
          detailedDestination, VoiceInterruption.concise(detailedDestination, 150));
      return true;
    }
    // A negative result returns false so the caller can treat the words another way. Zero cancels,
    // and 1 to n selects. A higher number asks again: with three choices, 4 gives "Elige un número
    // entre uno y 3".
    int selected = Commands.routeChoice(value);
    if (selected < 0) return false;
    if (selected == 0) {
      clearAddressPrompt();
      addressFeedback("Búsqueda de destino cancelada.", true);
    } else if (selected <= addressChoices.size()) {
      addressChosen(addressChoices.get(selected - 1), true);
    } else {
      String repeated = "Elige un número entre uno y " + addressChoices.size()
          + ", o di cancela.";
      host.promptDestinationChoice(repeated, repeated);
    }
    return true;
  }

  boolean hasAddressPrompt() {
    return !addressChoices.isEmpty();
  }

  /**
   * Only an immediate lookup in flight can be interrupted. Bumping the generation makes its result
   * arrive to no effect.
   */
  boolean interruptAddressLookup() {
    if (!searchingAddress || !directAddressSearch) return false;
    addressGeneration++;
    searchingAddress = false;
    notice("");
    return true;
  }

  private void addressFeedback(String message, boolean immediate) {
    notice(message);
    // Spoken only for immediate requests, and only when the host can start guidance.
    if (immediate && host.canStartGuidance()) host.speakRouteStatus(message);
  }

  private void addressChosen(MapServices.Place place, boolean speakRoute) {
    // Read before clearAddressPrompt, which resets the flag.
    boolean openGoogle = handoffToGoogle;
    clearAddressPrompt();
    if (openGoogle) {
      host.sendToGoogleMaps(place);
      return;
    }
    setDestination(place, null);
    notice("");
    // For a spoken choice, narrateRoute makes the coming route start guidance as soon as it is
    // calculated.
    if (speakRoute) {
      narrateRoute = true;
      requestRoute();
    }
  }

  void saveCurrentFavorite(String voiceTitle) {
    // A favorite needs a fix no older than two minutes, within 300 m, and precise permission.
    // Otherwise the user is told and GPS is started.
    if (!hasFreshLocation() || !hasPreciseLocation()) {
      addressFeedback("Necesito una ubicación precisa. Puedes marcar el lugar en el mapa.", true);
      requestGps(false);
    } else favoriteForm(null, gps, voiceTitle);
  }

  void showFavorites() {
    List<SavedPlaces.Favorite> places = favorites.all();
    // Two fixed actions come first, so a saved place at index i sits at label i + 2.
    String[] labels = new String[places.size() + 2];
    labels[0] = "Guardar mi ubicación";
    labels[1] = "Guardar el destino marcado";
    for (int index = 0; index < places.size(); index++) labels[index + 2] = places.get(index).label;
    new AlertDialog.Builder(host)
        .setTitle("Favoritos · mantén pulsado el mapa para marcar una entrada")
        .setItems(labels, (dialog, which) -> {
          if (which == 0) saveCurrentFavorite("");
          else if (which == 1) {
            if (destination == null || destination.point == null) {
              notice("Selecciona primero un destino en el mapa.");
            } else favoriteForm(null, destination.point,
                destination.name.split(",", 2)[0]);
          }
          else favoriteOptions(places.get(which - 2));
        })
        .setNegativeButton("Cerrar", null)
        .show();
  }

  private void favoriteOptions(SavedPlaces.Favorite favorite) {
    new AlertDialog.Builder(host)
        .setTitle(favorite.label)
        .setItems(new String[] {
            "Iniciar guía en Argos", "Navegar en Google Maps",
            "Editar nombre y alias", "Eliminar"
        }, (dialog, which) -> {
          // Index 0 routes to the favorite and speaks like a voice choice. Index 1 sends it to
          // Google Maps. Index 2 edits it. Index 3 asks for confirmation before removing it.
          if (which == 0) {
            clearAddressPrompt();
            addressChosen(favorite.place(), true);
          } else if (which == 1) {
            host.sendToGoogleMaps(favorite.place());
          } else if (which == 2) favoriteForm(favorite, favorite.point, favorite.label);
          else if (which == 3) new AlertDialog.Builder(host)
              .setTitle("Eliminar " + favorite.label + " de Favoritos")
              .setNegativeButton("Cancelar", null)
              .setPositiveButton("Eliminar", (confirmation, choice) -> favorites.remove(favorite))
              .show();
        })
        .setNegativeButton("Cerrar", null)
        .show();
  }

  /**
   * original is null for a new favorite and holds the entry being edited otherwise.
   */
  private void favoriteForm(SavedPlaces.Favorite original, FuelDirectory.Point point,
      String suggestedName) {
    LinearLayout form = column();
    form.setPadding(dp(20), dp(8), dp(20), dp(10));
    EditText name = input("Nombre, por ejemplo Mamá", suggestedName);
    EditText aliases = input("Alias separados por comas", original == null ? "" : original.aliases);
    form.addView(name, full());
    form.addView(aliases, below(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
    form.addView(text(String.format(Locale.ROOT, "%.5f, %.5f", point.lat, point.lon), 12, MUTED, false));
    AlertDialog dialog = new AlertDialog.Builder(host)
        .setTitle("Guardar lugar").setView(form).setNegativeButton("Cancelar", null)
        .setPositiveButton("Guardar", null).create();
    dialog.show();
    // The positive button gets a new click listener after show, since getButton returns it only
    // then. This way a rejected name keeps the dialog open instead of letting it close.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(value -> {
      String saved = name.getText().toString().trim();
      // save returns false for a name it refuses, and the error is shown on the name field.
      if (!favorites.save(original, saved, aliases.getText().toString(), point)) {
        name.setError("Usa un nombre corto que no esté guardado.");
        return;
      }
      notice("Favorito guardado · " + saved);
      dialog.dismiss();
    });
  }

  private void selectStation(FuelDirectory.Station value) {
    clearAddressPrompt();
    setDestination(new MapServices.Place(value.name, value.point), value);
    // A station without coordinates becomes a destination with no point. No route button then,
    // only the option to look up its address.
    notice(value.point == null ? "La publicación incluye el precio y la dirección de este grifo."
        : "Grifo seleccionado. Toca Ruta para ver el recorrido.");
  }

  /**
   * Resets everything tied to the previous target: stop, route, pending route flags and any
   * address lookup in flight.
   */
  private void setDestination(MapServices.Place value,
      FuelDirectory.Station selectedStation) {
    addressGeneration++;
    searchingAddress = false;
    station = selectedStation;
    destination = value;
    refuel = null;
    route = null;
    cancelRouteWork();
    forceOffline = false;
    // An empty path clears the drawn route.
    map.route(Collections.emptyList());
    if (value.point != null) map.center(value.point, 15);
    updateQuotes(false);
    updateDestination();
  }

  /**
   * Rebuilds the action buttons on each call, because their labels and actions depend on routing,
   * route and whether the point is known.
   */
  private void updateDestination() {
    routeActions.removeAllViews();
    detail.setVisibility(destination == null ? View.GONE : View.VISIBLE);
    routeActions.setVisibility(destination == null ? View.GONE : View.VISIBLE);
    map.showDestination(destination == null ? null : destination.point);
    map.showStop(refuel == null ? null : refuel.point);
    if (destination == null) return;
    String text = station == null ? "" : station.address;
    // Route distance and time replace the price and address once a route exists. A station with a
    // price shows "price/unit · address" before routing and "km · min estimados" after.
    if (station != null && station.price(product) > 0)
      text = money(station.price(product)) + "/" + product.unit + " · " + text;
    if (route != null)
      text = number(route.km) + " km · " + route.minutes + " min estimados"
          + (route.offline ? " · offline" : "");
    if (refuel != null) text += "\nParada · " + refuel.name;
    detail.setText(destination.name + (text.isEmpty() ? "" : "\n" + text));
    if (destination.point != null) {
      // No route yet gives Ruta; a route gives Iniciar guía; while routing the button reads
      // Trazando and is disabled.
      Button action = button(routing ? "Trazando…" : route == null ? "Ruta" : "Iniciar guía",
          true, route == null ? this::requestRoute : this::startGuidance);
      action.setEnabled(!routing);
      routeActions.addView(action, weight(1.3f, 48));
    } else if (station != null) {
      // Without coordinates, the station's address and district are searched as a typed query.
      String searchAddress = station.address + ", " + station.district;
      routeActions.addView(button("Ubicar dirección", false,
          () -> searchAddress(searchAddress, false)), weight(1, 48));
    }
    if (route != null) routeActions.addView(button("Detalles", false, this::tripOptions), weight(1, 48));
  }

  private void tripOptions() {
    new AlertDialog.Builder(host).setTitle("Recorrido").setItems(
        new String[] {"Indicaciones", "Autonomía", "Guardar viaje"}, (dialog, which) -> {
      if (which == 0) showSteps();
      else if (which == 1) travelDialog();
      else if (which == 2) saveTrip();
    }).setNegativeButton("Cerrar", null).show();
  }

  private void startGuidance() {
    // Guidance needs a finished route, a destination and no calculation in flight.
    if (route == null || destination == null || routing) {
      notice("Traza la ruta primero.");
      return;
    }
    // When the host cannot start guidance yet, guidanceReady defers it to resumeReadyGuidance.
    if (!host.canStartGuidance()) {
      guidanceReady = true;
      return;
    }
    // Without precise permission, guideAfterPermission carries the request through the permission
    // flow.
    if (!hasPreciseLocation()) {
      guideAfterPermission = true;
      if (active) requestGps(false);
      return;
    }
    // An offline route without turn data is recalculated from local roads when they cover the trip.
    if (route.offline && !route.hasTurnData && hasFreshLocation() && localRoutes.has(gps)
        && localRoutes.has(destination.point)
        && (refuel == null || localRoutes.has(refuel.point))) {
      // narrateRoute makes the recalculated route call startGuidance again when it arrives.
      narrateRoute = true;
      forceOffline = true;
      calculateRoute(refuel);
      return;
    }
    // A false return means the drive service did not start, and the failure is spoken.
    if (!DriveService.begin(host, route, destination, refuel, currentZone,
        profile(), active)) {
      addressFeedback("Argos no pudo iniciar la guía. Revisa el acceso a la ubicación.", true);
    }
  }

  void resumeReadyGuidance() {
    if (guidanceReady && host.canStartGuidance()) {
      guidanceReady = false;
      startGuidance();
    }
  }

  /**
   * Bumping routeGeneration discards any route calculation or stop check still running. The
   * deferred route and guidance flags are cleared too.
   */
  private void cancelRouteWork() {
    routeGeneration++;
    routing = requestRouteWithFix = guideAfterPermission = false;
    guidanceReady = narrateRoute = false;
  }

  boolean cancelPendingRoute() {
    // Returns false when no lookup, route, deferred guidance or destination prompt is pending, so
    // the caller can treat the request otherwise.
    if (!searchingAddress && !routing && !requestRouteWithFix
        && !guideAfterPermission && !guidanceReady && addressChoices.isEmpty()) {
      return false;
    }
    addressGeneration++;
    searchingAddress = false;
    clearAddressPrompt();
    cancelRouteWork();
    updateDestination();
    // Spoken only when the drive service is not ready.
    addressFeedback("Solicitud de ruta cancelada.", !DriveService.ready());
    return true;
  }

  private boolean hasLocation() {
    // Either coarse or fine permission counts for the station list and centring; routing and
    // guidance also need fine.
    return host.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED || hasPreciseLocation();
  }

  private boolean hasPreciseLocation() {
    return host.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasFreshLocation() {
    // Fresh means accuracy of 300 m or better and at most 120000 ms (two minutes) since the fix. A
    // 45 m fix from 90 s ago passes; the same fix at 150 s fails.
    return gps != null && accuracy <= 300
        && SystemClock.elapsedRealtime() - receivedLocation <= 120000;
  }

  private void requestGps(boolean routeAfterLock) {
    // Recorded before any permission request so onLocationPermission knows whether precise
    // location is needed.
    requestRouteWithFix = routeAfterLock;
    // Precise permission is demanded when a route or guidance is waiting; otherwise any location
    // permission will do.
    if (!hasLocation() || (routeAfterLock || guideAfterPermission)
        && !hasPreciseLocation()) {
      if (locationPermissionPending) return;
      locationPermissionPending = true;
      host.requestPermissions(new String[] {
          android.Manifest.permission.ACCESS_FINE_LOCATION,
          android.Manifest.permission.ACCESS_COARSE_LOCATION
      }, LOCATION_PERMISSION);
    } else {
      // The map is centred unless the fix is wanted for a route.
      startGps(!routeAfterLock);
      if (gps == null) notice("Buscando tu ubicación…");
    }
  }

  private void startGps(boolean center) {
    if (gpsManager == null) {
      notice("Este equipo no ofrece ubicación.");
      return;
    }
    // With a fix already known the map centres now; otherwise the next accepted fix does it.
    if (center) {
      centerWhenLocated = true;
      if (gps != null) {
        map.center(gps, 13.4);
        centerWhenLocated = false;
      }
    }
    // Already registered, so only the centring above applies.
    if (gpsListening) return;
    String[] providers = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };
    // Registers each enabled provider with a 3500 ms and 20 m minimum interval. The last known
    // location is replayed through onLocationChanged so the same age and accuracy filters apply to
    // it.
    for (String provider : providers) {
      try {
        if (gpsManager.isProviderEnabled(provider)) {
          gpsManager.requestLocationUpdates(provider, 3500, 20, this);
          gpsListening = true;
          Location last = gpsManager.getLastKnownLocation(provider);
          if (last != null) onLocationChanged(last);
        }
      } catch (IllegalArgumentException | SecurityException error) {
        Log.w("JarvisGPS", "Provider unavailable: " + provider);
      }
    }
    // No provider could be registered. The message is spoken when a narrated route is waiting.
    if (!gpsListening) addressFeedback(
        "Activa la ubicación del equipo para usar el GPS.", narrateRoute);
  }

  @Override
  public void onLocationChanged(Location location) {
    // Converts the fix's elapsed-realtime nanoseconds to milliseconds, the clock
    // SystemClock.elapsedRealtime uses.
    long fixTime = location.getElapsedRealtimeNanos() / 1000000;
    // Fixes older than two minutes, such as a stale last known location, are ignored.
    if (SystemClock.elapsedRealtime() - fixTime > 120000) return;
    // Within 25 s of the last accepted fix, a worse fix is rejected when its accuracy exceeds
    // max(50, twice the current accuracy). At 30 m current the limit is 60, so an 80 m fix is
    // dropped; at 10 m current the limit is 50.
    if (gps != null && SystemClock.elapsedRealtime() - receivedLocation < 25000
        && location.getAccuracy() > Math.max(50f, accuracy * 2)) return;
    gps = new FuelDirectory.Point(location.getLatitude(), location.getLongitude());
    accuracy = location.hasAccuracy() ? location.getAccuracy() : 1000f;
    // Stores the fix time, not the arrival time, so freshness measures the fix's real age.
    receivedLocation = fixTime;
    updateQuotes(false);
    if (centerWhenLocated) {
      centerWhenLocated = false;
      map.center(gps, 13.4);
    }
    // A route waiting for a fix goes ahead once the fix is fresh and precise permission exists.
    if (requestRouteWithFix && hasPreciseLocation() && hasFreshLocation()) {
      requestRouteWithFix = false;
      requestRoute();
    }
  }

  @Override public void onProviderEnabled(String provider) {}
  @Override public void onProviderDisabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

  void onLocationPermission() {
    locationPermissionPending = false;
    // A pending route or guidance needs the precise grant; otherwise any location grant is enough.
    boolean preciseRequested = requestRouteWithFix || guideAfterPermission;
    if (preciseRequested ? hasPreciseLocation() : hasLocation()) {
      // Listening restarts so that providers the new grant allows get registered.
      if (gpsListening) gpsManager.removeUpdates(this);
      gpsListening = false;
      if (active) {
        startGps(!requestRouteWithFix);
        resumePermissionActions();
      }
    }
    else {
      // Without the needed grant, the deferred route and guidance are dropped and the user is told
      // how to continue.
      requestRouteWithFix = false;
      guideAfterPermission = false;
      addressFeedback(preciseRequested
          ? "Activa la ubicación precisa de Argos para seguir la ruta."
          : "Puedes buscar grifos por distrito.",
          narrateRoute || preciseRequested);
      narrateRoute = false;
    }
  }

  private void resumePermissionActions() {
    // A route waits here only if the fix is already fresh; otherwise onLocationChanged starts it
    // later.
    if (requestRouteWithFix && hasPreciseLocation() && hasFreshLocation()) requestRoute();
    if (guideAfterPermission) {
      guideAfterPermission = false;
      // Posted so guidance starts after the current call returns. It rechecks visibility then.
      query.post(() -> { if (active) startGuidance(); });
    }
  }

  private void requestRoute() {
    // Needs a destination with coordinates and no calculation already running.
    if (destination == null || destination.point == null || routing) return;
    if (!hasPreciseLocation() || !hasFreshLocation()) {
      // The waiting message appears only on the first attempt, not while already waiting. When
      // hidden, only the flag is set and setActive resumes it.
      if (!requestRouteWithFix) addressFeedback("Esperando una ubicación precisa para trazar la ruta.", narrateRoute);
      if (active) requestGps(true);
      else requestRouteWithFix = true;
      return;
    }
    requestRouteWithFix = false;
    calculateRoute(refuel);
  }

  private void calculateRoute(MapServices.Place stop) {
    // Position, destination, offline choice and narration flag are captured on the main thread
    // before the worker runs. A newer calculation or a cancellation bumps routeGeneration and
    // drops this result.
    int generation = ++routeGeneration;
    FuelDirectory.Point from = gps;
    FuelDirectory.Point to = destination.point;
    boolean offline = forceOffline || !connected();
    boolean start = narrateRoute;
    forceOffline = narrateRoute = false;
    routing = true;
    updateDestination();
    notice(offline ? "Calculando con carreteras descargadas…" : "Calculando la ruta por calles…");
    online.execute(() -> {
      try {
        MapServices.Route value = RoutePlanner.drive(services, localRoutes, offline, from,
            stop == null ? null : stop.point, to);
        runOnUiThread(() -> {
          if (isDestroyed() || generation != routeGeneration) return;
          routing = false;
          // route and refuel change only on success, so a failed attempt with a new stop keeps the
          // previous route and stop.
          route = value;
          refuel = stop;
          map.route(value.path);
          updateDestination();
          TripFuel tripFuel = profile();
          // The message names the stop when one exists, suggests one when the route is longer than
          // planningKm, and otherwise suggests saving the trip.
          notice((value.offline ? "Ruta offline · " : "")
              + (tripFuel.demo ? "Autonomía demo · " : "Autonomía estimada · ")
              + number(tripFuel.rangeKm())
              + " km. " + (refuel != null ? "El recorrido pasa por " + refuel.name + "."
                  : value.km > tripFuel.planningKm()
                  ? "Revisa una parada en Autonomía."
                  : "Puedes guardar el recorrido sin señal."));
          // Narrated requests go straight on to guidance with the new route.
          if (start) startGuidance();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (isDestroyed() || generation != routeGeneration) return;
          routing = false;
          updateDestination();
          addressFeedback(offline
              ? "Faltan carreteras del recorrido o el motor no pudo unir los puntos."
              : "No pude trazar la ruta. Revisa la conexión o descarga las carreteras de la zona.",
              start);
        });
      }
    });
  }

  private void sayTrip(MapServices.Route value, TripFuel tripFuel) {
    SharedPreferences settings = host.getSharedPreferences("jarvis-settings", MainActivity.MODE_PRIVATE);
    // Nothing is spoken while hidden or when the separate settings mark voice as muted.
    if (!active || settings.getBoolean("muted", false)) return;
    String message = "Ruta de " + number(value.km) + " kilómetros. "
        + (tripFuel.demo ? "Autonomía de demostración de " : "Autonomía estimada de ")
        + number(tripFuel.rangeKm())
        + " kilómetros. " + (value.km > tripFuel.planningKm() && refuel == null
            ? "Conviene hacer una parada." : "");
    speaking = true;
    voice.configure(settings);
    // speaking is cleared by either completion callback, so setActive(false) only stops speech
    // still in progress.
    voice.speak(message, null, false, () -> speaking = false, () -> speaking = false);
  }

  private boolean connected() {
    return RoutePlanner.connected(host);
  }

  private void showSteps() {
    if (route == null) return;
    new AlertDialog.Builder(host)
        .setTitle("Indicaciones del recorrido")
        .setItems(route.directions.toArray(new String[0]), null)
        .setPositiveButton("Cerrar", null)
        .show();
  }

  private DemoData.Fuel profileFuel() {
    // Every gasoline grade shares one fuel profile; LPG has its own.
    return product == FuelDirectory.Product.LPG ? DemoData.Fuel.LPG : DemoData.Fuel.GASOLINE;
  }

  private TripFuel profile() {
    return TripFuel.read(preferences, profileFuel());
  }

  private String profileKey() {
    return profileFuel().key;
  }

  private void travelDialog() {
    if (route == null) return;
    TripFuel tripFuel = profile();
    String volumeUnit = profileFuel().volumeUnit;
    // Reports range from the stored fuel amount and efficiency. The final sentence names the stop,
    // warns when the route exceeds planningKm, or confirms coverage.
    String detailsText = "Ruta de " + number(route.km)
        + " km. Alcance estimado de " + number(tripFuel.rangeKm())
        + " km con " + number(tripFuel.amount) + " " + volumeUnit
        + " y " + number(tripFuel.efficiency) + " km/" + volumeUnit + ".\n\n"
        + (tripFuel.demo ? "Los valores actuales son de demostración. "
            : "Los valores son manuales. ")
        + "Se reserva el 10 % para planificar. "
        + (refuel != null ? "El recorrido incluye una parada en " + refuel.name + "."
            : route.km > tripFuel.planningKm()
            ? "El alcance queda corto para este recorrido."
            : "El alcance estimado cubre este recorrido con la reserva.");
    AlertDialog.Builder dialog = new AlertDialog.Builder(host)
        .setTitle("Autonomía para el viaje")
        .setMessage(detailsText)
        .setNegativeButton("Cerrar", null)
        .setNeutralButton("Editar combustible", (value, command) -> editFuel());
    // Buscar parada is offered only when the route exceeds the planning range and no stop is set.
    if (route.km > tripFuel.planningKm() && refuel == null) {
      dialog.setPositiveButton("Buscar parada", (value, command) -> suggestStop());
    }
    dialog.show();
  }

  private void editFuel() {
    TripFuel current = profile();
    String volumeUnit = profileFuel().volumeUnit;
    LinearLayout form = column();
    form.setPadding(dp(20), dp(5), dp(20), dp(10));
    form.addView(text("Combustible disponible (" + volumeUnit + ")", 14, LIGHT, false));
    EditText amountInput = decimalInput(current.amount);
    form.addView(amountInput, full());
    form.addView(text("Rendimiento (km por " + volumeUnit + ")", 14, LIGHT, false));
    EditText efficiencyInput = decimalInput(current.efficiency);
    form.addView(efficiencyInput, full());
    String fuelKey = profileKey();
    AlertDialog dialog = new AlertDialog.Builder(host)
        .setTitle("Combustible para este viaje")
        .setView(form)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Guardar", null)
        .create();
    // The button listener is attached on show because the button exists only then. Replacing it
    // keeps the dialog open on bad input.
    dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(button -> {
          try {
            double savedAmount = entered(amountInput);
            double savedEfficiency = entered(efficiencyInput);
            // Negated comparisons also reject NaN.
            if (!(savedAmount >= 0) || !(savedAmount <= 250) || !(savedEfficiency > 0)
                || !(savedEfficiency <= 120)) throw new NumberFormatException();
            // Values are stored per fuel profile, so gasoline and LPG keep separate figures.
            preferences.edit()
                .putFloat(fuelKey + "_amount", (float) savedAmount)
                .putFloat(fuelKey + "_efficiency", (float) savedEfficiency)
                .apply();
            dialog.dismiss();
            // Reopens the autonomy dialog so the new figures are shown right away.
            travelDialog();
          } catch (NumberFormatException error) {
            efficiencyInput.setError("Revisa ambos valores.");
          }
        }));
    dialog.show();
  }

  private static double entered(EditText input) {
    // A comma is turned into a point, so "12,5" parses as 12.5. Empty text throws
    // NumberFormatException.
    return Double.parseDouble(input.getText().toString().trim().replace(',', '.'));
  }

  private void suggestStop() {
    // One search at a time, and only with a route and a catalog.
    if (planningStop || route == null || directory == null) return;
    if (!hasFreshLocation()) {
      requestGps(false);
      notice("Espera una ubicación reciente y vuelve a buscar una parada.");
      return;
    }
    double planningKm = profile().planningKm();
    FuelDirectory.Point position = gps;
    // Candidates are the catalog stations shortlisted for this product, position, route path and
    // planning range. Road distances are then checked off the main thread.
    List<FuelDirectory.Station> closest = TripFuel.shortlist(directory, product, position,
        route.path, planningKm);
    if (closest.isEmpty() || planningKm <= 0) {
      notice("El catálogo no tiene un grifo geolocalizado dentro del alcance de planificación.");
      return;
    }
    // Route generation and product are captured, and the result is dropped if either changes or
    // the panel is hidden before the check ends.
    int generation = routeGeneration;
    FuelDirectory.Product selectedProduct = product;
    planningStop = true;
    notice("Verificando distancias por carretera a grifos cercanos…");
    online.execute(() -> {
      try {
        double[] distances = stopDistances(position, closest, planningKm);
        // Index of the first candidate within planningKm by road, or negative when none is.
        int selected = TripFuel.firstReachable(distances, planningKm);
        runOnUiThread(() -> {
          // Cleared before the staleness check so a dropped result still allows a new search.
          planningStop = false;
          if (!active || generation != routeGeneration
              || selectedProduct != product) return;
          if (selected < 0) {
            notice("Ninguna parada comprobada queda dentro del alcance estimado.");
            return;
          }
          FuelDirectory.Station stop = closest.get(selected);
          new AlertDialog.Builder(host)
              .setTitle("Parada para cargar " + product.title)
              .setMessage(stop.name + "\n" + stop.address + "\n\n"
                  + number(distances[selected]) + " km por carretera. "
                  + money(stop.price(product)) + "/" + product.unit
                  + " reportados en el corte del "
                  + FuelPublication.displayDate(directory.date) + ".")
              .setNegativeButton("Cerrar", null)
              .setPositiveButton("Añadir parada", (value, which) -> {
                // The fix is checked again at tap time, since the dialog may have stayed open; the
                // route is then recalculated through the stop.
                if (hasFreshLocation()) {
                  calculateRoute(new MapServices.Place(stop.name, stop.point));
                } else notice("Actualiza tu GPS y vuelve a verificar la parada.");
              })
              .show();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          planningStop = false;
          notice("No pude verificar una parada por carretera. Se conservó tu ruta.");
        });
      }
    });
  }

  private double[] stopDistances(FuelDirectory.Point position,
      List<FuelDirectory.Station> stations, double maxKm) throws Exception {
    // Offline, road distances come from downloaded roads. Online, a failed request falls back to
    // them only when they cover the current position.
    if (!connected()) return localRoutes.roadDistances(position, stations, maxKm);
    try {
      return services.roadDistances(position, stations);
    } catch (Exception error) {
      if (localRoutes.has(position)) return localRoutes.roadDistances(position, stations, maxKm);
      throw error;
    }
  }

  private void saveTrip() {
    if (route == null || destination == null) return;
    // Fields are copied on the main thread because the worker must not read the live ones.
    MapServices.Route current = route;
    String destinationName = destination.name;
    MapServices.Place selectedStop = refuel;
    online.execute(() -> {
      FileOutputStream stream = null;
      try {
        // Stores the destination name, the route's own JSON and an optional stop; loadTrip reads
        // the same keys.
        JSONObject trip = new JSONObject()
            .put("destination", destinationName)
            .put("route", new JSONObject(current.json));
        if (selectedStop != null) trip.put("stop", new JSONObject()
            .put("name", selectedStop.name)
            .put("lat", selectedStop.point.lat)
            .put("lon", selectedStop.point.lon));
        stream = savedTrip.startWrite();
        stream.write(trip.toString().getBytes(StandardCharsets.UTF_8));
        savedTrip.finishWrite(stream);
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          notice(current.directions.isEmpty()
              ? "Viaje guardado. Puedes consultar el recorrido sin conexión."
              : "Viaje guardado. Puedes consultar el recorrido y sus pasos sin conexión.");
          // Downloading the road corridor is offered only for online routes and while the panel is
          // visible.
          if (active && !current.offline) new AlertDialog.Builder(host)
              .setTitle("Carreteras para el viaje")
              .setMessage("Puedes guardar el corredor para recalcular esta ruta sin señal.")
              .setNegativeButton("Ahora no", null)
              .setPositiveButton("Descargar", (value, which) ->
                  downloadRoads(OfflineRoadEngine.corridor(current.path)))
              .show();
        });
      } catch (Exception error) {
        // failWrite discards the partial write and keeps the previous saved trip.
        if (stream != null) savedTrip.failWrite(stream);
        runOnUiThread(() -> notice("No pude guardar el viaje."));
      }
    });
  }

  private void restoreZone() {
    String savedName = preferences.getString("current_zone", "");
    if (savedName.isEmpty()) return;
    online.execute(() -> {
      try {
        for (MapZones.Info info : zones.downloaded()) {
          // Matches the zone by the file name activateZone saved.
          if (!info.file.getName().equals(savedName)) continue;
          MapZones.Zone selected = zones.open(info);
          runOnUiThread(() -> {
            // A zone opened in the meantime wins. The map centres on the restored zone only if no
            // destination or fix has placed the camera.
            if (isDestroyed() || currentZone != null) return;
            activateZone(selected, destination == null && gps == null);
          });
          return;
        }
      } catch (Exception error) {
        Log.w("JarvisMap", "Offline zone could not be restored", error);
      }
    });
  }

  private void showZones() {
    new AlertDialog.Builder(host)
        .setTitle("Mapas sin conexión")
        .setItems(new String[] {
            "Abrir una zona guardada", "Descargar alrededor del destino o del GPS",
            "Guardar mapa de Piura centro", "Guardar mapa de Chiclayo centro",
            "Descargar carreteras para recalcular", "Trazar con carreteras guardadas"
        }, (dialog, which) -> {
          // The last item forces the next route through downloaded roads.
          if (which == 0) chooseSavedZone();
          else if (which == 1) chooseDownloadArea();
          else if (which == 2) installZone("piura");
          else if (which == 3) installZone("chiclayo");
          else if (which == 4) confirmRoadDownload();
          else if (destination == null) notice("Elige un grifo o una dirección primero.");
          else { forceOffline = true; requestRoute(); }
        })
        .show();
  }

  private void chooseSavedZone() {
    online.execute(() -> {
      List<MapZones.Info> available = zones.downloaded();
      runOnUiThread(() -> {
        // The list is dropped if the panel was hidden while it loaded.
        if (!active) return;
        if (available.isEmpty()) {
          notice("Todavía no hay zonas guardadas.");
          return;
        }
        String[] labels = new String[available.size()];
        for (int index = 0; index < labels.length; index++) {
          MapZones.Info saved = available.get(index);
          labels[index] = saved.name + " · " + saved.radius + " km desde el centro";
        }
        new AlertDialog.Builder(host).setTitle("Zonas guardadas")
            .setItems(labels, (dialog, which) -> runZoneWork(
                () -> zones.open(available.get(which)),
                "Abriendo zona guardada…", false))
            .show();
      });
    });
  }

  private void chooseDownloadArea() {
    // The download is centred on the destination when it has coordinates, else on the GPS fix.
    FuelDirectory.Point center = destination != null && destination.point != null
        ? destination.point : gps;
    if (center == null) {
      notice("Busca una ciudad o toca Mi ubicación para centrar la descarga.");
      return;
    }
    String name = destination != null && destination.point != null
        ? destination.name : "Zona de mi ubicación";
    new AlertDialog.Builder(host)
        .setTitle("Descargar calles y búsqueda local")
        .setItems(new String[] {"8 km alrededor del centro", "15 km alrededor del centro"},
            (dialog, which) -> runZoneWork(
                () -> zones.download(name, center, which == 0 ? 8 : 15),
                "Descargando calles de OpenStreetMap…", true))
        .show();
  }

  private void installZone(String bundledName) {
    runZoneWork(() -> zones.install(bundledName), "Guardando el mapa incluido…", true);
  }

  private void runZoneWork(Callable<MapZones.Zone> work,
      String message, boolean offerRoadDownload) {
    // Shares managingZones with downloadRoads, so zone and road work never overlap.
    if (managingZones) {
      notice("Ya hay una descarga en marcha.");
      return;
    }
    managingZones = true;
    notice(message);
    online.execute(() -> {
      try {
        MapZones.Zone loaded = work.call();
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          managingZones = false;
          // A new zone always becomes the current one and centres the map.
          activateZone(loaded, true);
          notice(loaded.info.name + " · zona disponible sin conexión.");
          if (active && offerRoadDownload) confirmRoadDownload();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          managingZones = false;
          notice("No pude guardar esa zona. Puedes probar un área más pequeña o usar "
              + "Piura o Chiclayo centro.");
        });
      }
    });
  }

  private void activateZone(MapZones.Zone zone, boolean center) {
    currentZone = zone;
    // Saving the file name lets restoreZone and findPlaces find this zone later.
    preferences.edit().putString("current_zone", zone.info.file.getName()).apply();
    map.showZone(zone);
    if (center) map.center(zone.info.center, 13.0);
  }

  private void confirmRoadDownload() {
    Set<String> tiles;
    // Road segments follow the route corridor when a route exists; otherwise they cover the open
    // zone's rectangle, centre plus and minus its deltas.
    if (route != null) tiles = OfflineRoadEngine.corridor(route.path);
    else if (currentZone != null) {
      MapZones.Info zone = currentZone.info;
      tiles = OfflineRoadEngine.rectangle(zone.center.lat - zone.latDelta(),
          zone.center.lon - zone.lonDelta(), zone.center.lat + zone.latDelta(),
          zone.center.lon + zone.lonDelta());
    } else {
      notice("Guarda una zona o calcula una ruta para identificar las carreteras.");
      return;
    }
    new AlertDialog.Builder(host)
        .setTitle("Carreteras para recalcular")
        .setMessage("Se descargarán los segmentos que falten. Cobertura seleccionada: "
            + tiles.size() + (tiles.size() == 1 ? " segmento vial." : " segmentos viales."))
        .setNegativeButton("Después", null)
        .setPositiveButton("Descargar", (dialog, which) -> downloadRoads(tiles))
        .show();
  }

  private void downloadRoads(Set<String> tiles) {
    if (managingZones) {
      notice("Ya hay una descarga en marcha.");
      return;
    }
    managingZones = true;
    online.execute(() -> {
      try {
        // Progress messages from the download are posted to the status line.
        localRoutes.download(tiles, value -> runOnUiThread(() -> notice(value)));
        runOnUiThread(() -> {
          managingZones = false;
          notice("Carreteras guardadas. Puedes usar Trazar con carreteras guardadas.");
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          managingZones = false;
          notice("Faltan segmentos. Vuelve a intentar la descarga cuando haya conexión.");
        });
      }
    });
  }

  private void loadTrip() {
    online.execute(() -> {
      try (InputStream input = savedTrip.openRead()) {
        JSONObject trip = new JSONObject(new String(MapServices.read(input, 6_291_456),
            StandardCharsets.UTF_8));
        MapServices.Route value = MapServices.parseRoute(
            trip.getJSONObject("route").toString());
        String destinationName = trip.getString("destination");
        JSONObject stopJson = trip.optJSONObject("stop");
        MapServices.Place stop = stopJson == null ? null
            : new MapServices.Place(stopJson.getString("name"),
                MapServices.point(stopJson.getDouble("lat"), stopJson.getDouble("lon")));
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          // The destination is the last point of the saved path. setDestination clears route and
          // stop, so both are set again after it.
          setDestination(new MapServices.Place(destinationName,
              value.path.get(value.path.size() - 1)), null);
          route = value;
          refuel = stop;
          map.route(value.path);
          updateDestination();
          notice("Mostrando el recorrido guardado.");
        });
      } catch (Exception error) {
        runOnUiThread(() -> notice("No pude abrir el viaje guardado."));
      }
    });
  }

  private void sources() {
    new AlertDialog.Builder(host)
        .setTitle("Fuentes de Grifos y rutas")
        .setMessage("Precios reportados a Osinergmin · último corte público EVPC. "
            + "La hora de cada precio viene del reporte del grifo.\n\nMapa y búsqueda "
            + "© colaboradores de OpenStreetMap. Rutas por OSRM en FOSSGIS y BRouter "
            + "para carretera sin conexión.")
        .setPositiveButton("Cerrar", null)
        .setNegativeButton("Corregir mapa", (dialog, which) -> {
          // The link needs a browser; without one the user gets a notice instead.
          try {
            host.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.openstreetmap.org/fixthemap")));
          } catch (ActivityNotFoundException error) {
            notice("No hay un navegador para abrir el enlace de OpenStreetMap.");
          }
        })
        .show();
  }

  /**
   * Returns false when there is no route to guide along.
   */
  boolean beginPlannedGuide() {
    if (route == null) return false;
    startGuidance();
    return true;
  }

  private void dismissKeyboard() {
    dismissKeyboard(query);
  }

  private void dismissKeyboard(EditText input) {
    // Hides the keyboard for that field's window and removes focus so the cursor disappears.
    host.getSystemService(InputMethodManager.class)
        .hideSoftInputFromWindow(input.getWindowToken(), 0);
    input.clearFocus();
  }

  private EditText input(String hint, String value) {
    EditText input = new EditText(host);
    input.setSingleLine(true);
    input.setTextSize(14);
    input.setTextColor(LIGHT);
    input.setHintTextColor(MUTED);
    input.setBackground(shape(CONTROL, 8));
    input.setPadding(dp(9), 0, dp(7), 0);
    input.setHint(hint);
    input.setText(value);
    return input;
  }

  private EditText decimalInput(double value) {
    // Prefilled with number, so the text uses the same locale formatting that entered accepts.
    EditText input = input("", number(value));
    input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
        | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
    input.setPadding(dp(12), dp(10), dp(12), dp(10));
    return input;
  }

  private GradientDrawable shape(int color, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  private TextView text(String value, int sp, int color, boolean bold) {
    TextView view = new TextView(host);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
        Typeface.NORMAL));
    return view;
  }

  /**
   * The minimum sizes are zeroed so the layout params alone set the button size. A ripple is drawn
   * over the rounded shape.
   */
  private Button button(String label, boolean accent, Runnable action) {
    Button button = new Button(host);
    button.setText(label);
    button.setTextSize(13);
    button.setAllCaps(false);
    button.setTextColor(accent ? BACKGROUND : LIGHT);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(0);
    button.setPadding(dp(7), 0, dp(7), 0);
    button.setStateListAnimator(null);
    GradientDrawable content = shape(accent ? MINT : CONTROL, 8);
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x32ffffff), content, null));
    button.setOnClickListener(view -> action.run());
    return button;
  }

  private LinearLayout row() {
    return new LinearLayout(host);
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(host);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private LinearLayout.LayoutParams full() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private LinearLayout.LayoutParams below(int width, int height, int marginTop) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.topMargin = dp(marginTop);
    return params;
  }

  private LinearLayout.LayoutParams rightOf(int width, int height, int marginLeft) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
    params.leftMargin = dp(marginLeft);
    return params;
  }

  private LinearLayout.LayoutParams weight(float value, int height) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(height), value);
    params.rightMargin = dp(4);
    return params;
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding; at density 2.0, dp(470) gives 940.
    return Math.round(value * host.getResources().getDisplayMetrics().density);
  }

  /**
   * number always shows one decimal and money two, both with the ES locale.
   */
  private static String number(double value) {
    return String.format(ES, "%.1f", value);
  }

  private static String money(double value) {
    return String.format(ES, "S/ %.2f", value);
  }

  /**
   * Reads the quotes field live, so updateQuotes replaces the list and then calls
   * notifyDataSetChanged.
   */
  private final class QuoteAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return quotes.size();
    }

    @Override
    public Object getItem(int position) {
      return quotes.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row keeps its three text views, which are only filled in again.
      LinearLayout content = convertView == null ? column() : (LinearLayout) convertView;
      if (convertView == null) {
        content.setPadding(dp(8), dp(6), dp(8), dp(6));
        content.addView(text("", 14, LIGHT, true));
        content.addView(text("", 12, MINT, false));
        content.addView(text("", 12, MUTED, false));
      }
      FuelDirectory.Quote quote = quotes.get(position);
      ((TextView) content.getChildAt(0)).setText(quote.station.name);
      // Without a report time for the station, the row shows the catalog date. A NaN distance
      // means no fix, and the km part is left out.
      String reportedAt = quote.station.reported(product);
      ((TextView) content.getChildAt(1)).setText(money(quote.price) + "/" + product.unit
          + (reportedAt.isEmpty() ? " · corte "
              + FuelPublication.displayDate(directory.date)
              : " · reportado " + FuelPublication.displayDate(reportedAt))
          + (Double.isNaN(quote.km) ? "" : " · " + number(quote.km) + " km"));
      ((TextView) content.getChildAt(2)).setText(quote.station.district
          + (quote.station.point == null ? " · sin coordenadas" : ""));
      return content;
    }
  }
}
