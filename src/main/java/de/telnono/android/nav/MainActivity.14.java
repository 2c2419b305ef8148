package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
    private ImageButton Button_NearestMode;
    private ImageButton Button_RouteMode;
    private TextView PointText;
    private TextView RouteText;
    private double currentLat = 0, currentLng = 0;
    int REQUEST_CODE = 1;
    private String RouteName = "";
    private double CurrentDistance = 0.0;
    private int CurrentTarget = -1;

    private int TargetMode = -1;// -1..nearest mode, 0 .. route mode, otherwise the selected point
    private boolean bGPS_OK = false;
    private String strRouteInfo = "";
    private String strModeInfo = "";
    private boolean bOnRoute = false;
    private int SavedTarget = -1;
    private boolean bFollowUp = true;

    private int SwipeSel = 0;

    private String sHeading = "";

    int DistIndex = -100;

    private int AfterSave = 0;
    private int AFTER_SAVE_NEW = 2, AFTER_SAVE_CLOSE_ROUTE = 3;
    private String FileToOpen = "", DescriptionToOpen = "";
    private int IsDatabase = 0;

    private int RouteDestination = 0;
    private int RouteModeTarget = 0;
    private double DistanceToTarget = 0.0;
    private int WatchDirection = 0;
    private double[] head_hist = new double[]{0, 0, 0, 0};
    private boolean bWaitUntilSpeakFinish = false;

    private String VoicePar = "";
    private boolean bRecalcNavig = false;
    private boolean isNetLocation = false;

    private String MessSep = ",\n";

    private void SelectRouteModeDestination(int SelInd) {
        SwipeSel = 1;
        sHeading = "";
        bOnRoute = true;
        // A value of -1 means no destination has been chosen yet. The current position is copied
        // into XmlPullParsing so the list can work from it, and the choice comes back as an
        // activity result.
        if (SelInd == -1) {
            bFollowUp = false;
            XmlPullParsing.currentLat = currentLat;
            XmlPullParsing.currentLng = currentLng;

            Intent intentPoints = new Intent(MainActivity.this,
                    NearestListActivity.class);
            intentPoints.putExtra("Sel", CurrentTarget);
            intentPoints.putExtra("RouteDest", true);
            MainActivity.this.startActivityForResult(intentPoints, REQUEST_CODE);

        } else {
            SetTargetPoint(SelInd);
        }
    }

    private void SetSelPointMode() {
        if ((XmlPullParsing.GetSize() > 0) && (!XmlPullParsing.Busy)) {
            NearestList.NearestDir = WatchDirection;
            // The list receives the same watch direction and all four heading history entries, so
            // it starts from this screen's heading state.
            for (int i = 0; i < 4; i++) {
                NearestList.head_hist[i] = head_hist[i];
            }
            bFollowUp = false;
            sHeading = "";
            Intent intentPoints = new Intent(MainActivity.this,
                    NearestListActivity.class);
            intentPoints.putExtra("Sel", CurrentTarget);
            // Distance sorting is requested only off route.
            if (!bOnRoute)
                intentPoints.putExtra("DistanceSort", true);

            // The wedge option is offered only in nearest mode with a positive LookWedge.
            intentPoints.putExtra("ShowWedgeOption",
                    (TargetMode != -1) || (Settings.LookWedge <= 0) ? false : true);

            MainActivity.this.startActivityForResult(intentPoints,
                    REQUEST_CODE);
        } else {
            MessageSync(getString(R.string.main_nopoints));
        }
    }

    private void SetTargetPoint(int SelPoint) {
        String PointTitle = "";
        SwipeSel = 1;
        // On a route, the selected point becomes the destination, not the current target;
        // CheckPosition then chooses which route point to head for.
        if (bOnRoute) {
            // DistIndex goes back to -100 on every target or mode change.
            DistIndex = -100;
            RouteDestination = SelPoint;
            RouteModeTarget = -1;
            SavedTarget = -1;
            TargetMode = 0;
            CurrentTarget = 0;
            strModeInfo = getString(R.string.app_mode_route);
            sHeading = "";
            RouteText.setText(strRouteInfo + "-" + strModeInfo);
            // The distance is announced only when a position is known and CheckPosition yields a
            // target inside the point list.
            if (bGPS_OK || isNetLocation) {
                CheckPosition();
                if ((RouteModeTarget > -1)
                        && (RouteModeTarget < XmlPullParsing.GetSize()))
                    say(getString(R.string.main_onroute)
                            + XmlPullParsing.GetPointTitle(RouteModeTarget)
                            + ", "
                            + Common.GetDistanceInfo(DistanceToTarget, true, false)
                            + ((sHeading.length() > 0) ? MessSep + sHeading
                            : ""));
            } else
                say(getString(R.string.main_modeselected) + " "
                        + getString(R.string.app_mode_route));
        } else {
            CurrentTarget = SelPoint;
            TargetMode = CurrentTarget;

            DistIndex = -100;
            Settings.OnModeChange(TargetMode, bOnRoute);
            PointTitle = "";
            // A title lookup that throws leaves the title empty instead of aborting the selection.
            try {
                PointTitle = XmlPullParsing.GetPointTitle(CurrentTarget);
            } catch (Exception e) {
            }

            if (bGPS_OK || isNetLocation) {
                CheckPosition();
                // With the screen on, a toast is shown; with it off, the text is spoken instead,
                // and only the spoken form carries the heading.
                if (IsScreenOn()) {
                    Common.toastMessage(getString(R.string.main_selected)
                            + " \n"
                            + PointTitle
                            + ", "
                            + Common.GetDistanceInfo(CurrentDistance, true, false));

                } else {
                    say(getString(R.string.main_selected)
                            + " "
                            + PointTitle
                            + ", "
                            + Common.GetDistanceInfo(CurrentDistance, true, false)
                            + ((sHeading.length() > 0) ? " ," + sHeading : ""));
                }
            } else {
                if (IsScreenOn()) {
                    Common.toastMessage(getString(R.string.main_selected)
                            + " " + PointTitle);
                } else {
                    say(getString(R.string.main_selected) + " " + PointTitle);
                }
            }

            RouteText.setText(strRouteInfo + " "
                    + getString(R.string.main_point) + " "
                    + Integer.toString(CurrentTarget + 1));// 1-based number for display
            PointText.setText(PointTitle);
        }
    }

    private void SetNearestMode() {
        if (!XmlPullParsing.Busy) {
            // Pressing nearest while already in nearest mode, off route, opens point selection
            // (mode 13) instead.
            if ((TargetMode == -1) && (!bOnRoute)) {

                Intent intent_TargetSingle = new Intent(MainActivity.this,
                        SelectPointActivity.class);
                intent_TargetSingle.putExtra("Mode", 13);
                MainActivity.this.startActivityForResult(intent_TargetSingle,
                        REQUEST_CODE);

            } else if (XmlPullParsing.GetSize() > 0) {

                bWaitUntilSpeakFinish = false;
                bOnRoute = false;
                sHeading = "";
                SwipeSel = 1;

                DistIndex = -100;

                TargetMode = -1;

                // CurrentTarget is cleared so that CheckPosition must supply the nearest point; if
                // it is still -1 afterwards, no point was found.
                CurrentTarget = -1;
                strModeInfo = getString(R.string.main_nearest);
                Settings.OnModeChange(TargetMode, bOnRoute);

                if (Settings.LookWedge > 0) {
                    strModeInfo += " "
                            + Common.NearViewLabel(Settings.LookWedge);
                    Button_NearestMode.setContentDescription(getString(R.string.main_button_nearest)
                            + " "
                            + Common.NearViewLabel(Settings.LookWedge)
                            + " "
                            + getString(R.string.compassedit_view));
                } else
                    Button_NearestMode.setContentDescription(getString(R.string.main_button_nearest));

                RouteText.setText(strRouteInfo + "-" + strModeInfo);
                PointText.setText("");
                if (bGPS_OK || isNetLocation) {
                    CheckPosition();
                    if (CurrentTarget > -1) {
                        say(getString(R.string.main_nearest)
                                + XmlPullParsing.GetPointTitle(CurrentTarget)
                                + ", "
                                + Common.GetDistanceInfo(CurrentDistance, true, false)
                                + ((sHeading.length() > 0) ? " ," + sHeading
                                : ""));
                    } else
                        MessageSync(getString(R.string.main_nopoints));
                } else {
                    say(getString(R.string.main_modeselected) + " "
                            + getString(R.string.main_nearest));
                    Log.e("DW", "passsssss 2 ");
                }
            } else {
                MessageSync(getString(R.string.main_nopoints));
            }
        }
    }

    private void SetRouteMode() {
        String MessPrefix = "";
        Button_RouteMode.setEnabled(true);
        if ((XmlPullParsing.GetSize() > 0) && (!XmlPullParsing.Busy)) {

            if (!bOnRoute) {
                bWaitUntilSpeakFinish = false;
                bFollowUp = false;
                SwipeSel = 1;
                sHeading = "";
                bOnRoute = true;
                DistIndex = -100;
                // The route starts toward its last point: with 5 points the destination is index
                // 4. RouteModeTarget is -1 so that CheckPosition has to pick the point to head
                // for; the range check below covers the case where it picked none.
                RouteDestination = XmlPullParsing.GetSize() - 1;
                RouteModeTarget = -1;
                SavedTarget = -1;
                TargetMode = 0;
                CurrentTarget = 0;

                strModeInfo = getString(R.string.app_mode_route);
                Settings.OnModeChange(TargetMode, bOnRoute);
                // RouteType 0 and 4 both read as walking; any other value adds no suffix.
                switch (Settings.RouteType) {
                    case 0:
                    case 4:
                        strModeInfo += "-" + getString(R.string.router_walking);
                        break;
                    case 1:
                        strModeInfo += "-" + getString(R.string.router_driving);
                        break;
                    case 2:
                        strModeInfo += "-" + getString(R.string.router_transit);
                        break;
                    case 3:
                        strModeInfo += "-"
                                + getString(R.string.router_bicycling);
                        break;
                }
                RouteText.setText(strRouteInfo + "-" + strModeInfo);
                // The navigation details are announced once and then cleared. After a
                // recalculation they are dropped, and so is the on-route prefix, so only the point
                // itself is announced.
                if (Common.sNavigDetails.length() > 0) {
                    if (!bRecalcNavig)
                        MessPrefix = Common.sNavigDetails + " ";
                    Common.sNavigDetails = "";
                }
                if (bGPS_OK || isNetLocation)
                    CheckPosition();

                if ((RouteModeTarget > -1)
                        && (RouteModeTarget < XmlPullParsing.GetSize())) {
                    String PointInfo = XmlPullParsing.GetPointTitle(RouteModeTarget)
                            + MessSep
                            + Common.GetDistanceInfo(DistanceToTarget, true, false);

                    String PointHeading = GetHeading(
                            XmlPullParsing.GetLat(RouteModeTarget).floatValue(),
                            XmlPullParsing.GetLng(RouteModeTarget).floatValue());

                    if (PointHeading.length() > 0)
                        PointInfo += MessSep + PointHeading;
                    PointText.setText(PointInfo);
                    if (!bRecalcNavig)
                        MessPrefix += getString(R.string.main_onroute);
                    // Nothing is announced here when redirect events are reported by voice or
                    // sound.
                    if (!Settings.SayRedirectEvent && !Settings.SndRedirect)
                        SayWithWait(MessPrefix + PointInfo);
                } else
                    SayWithWait(MessPrefix + getString(R.string.main_modeselected) + " "
                            + getString(R.string.app_mode_route));

                // Follow-up announcements resume only once the route state is complete; bFollowUp
                // stayed false during setup.
                bFollowUp = true;
                bRecalcNavig = false;
            } else {
                Intent intent_TargetSingle = new Intent(MainActivity.this,
                        SelectPointActivity.class);
                intent_TargetSingle.putExtra("Mode", 12);
                MainActivity.this.startActivityForResult(intent_TargetSingle,
                        REQUEST_CODE);
            }
        } else {
            MessageSync(getString(R.string.main_nopoints));
        }
    }

    private void CreateNewData(String RouteNameNew, String RouteDescription,
                               int dbFlag) {
        // Only a route that has unsaved changes, holds points and has never been written to a file
        // is saved here, in the background, under the new name. Busy stays set meanwhile, so point
        // lists and mode changes refuse to run.
        if (XmlPullParsing.Dirty
                && (XmlPullParsing.PointsSize > 0)
                && (XmlPullParsing.DataFile.length() == 0)) {
            XmlPullParsing.NewEmptyRoute(RouteNameNew, dbFlag);
            PointText.setText(getString(R.string.app_saving));
            say(PointText.getText().toString());
            XmlPullParsing.Busy = true;

            DataService SaveDataTask = new DataService("save",
                    onResponseListener);
            SaveDataTask.execute();
        } else if (RouteNameNew.length() > 0) {
            FileToOpen = RouteNameNew;
            DescriptionToOpen = RouteDescription;
            IsDatabase = dbFlag;
            AfterSave = AFTER_SAVE_NEW;
            SaveCurrentRoute(true, true);
        } else {
            // A dbFlag of 1 opens route menu 1; any other value, including 0, opens menu 2.
            if (dbFlag == 1)
                OpenRouteMenu(1);
            else
                OpenRouteMenu(2);

        }
    }

    private void CloseRoute(boolean bAnnounce) {
        PointText.setText("");

        RouteText.setText(getString(R.string.app_noroute));
        AfterSave = AFTER_SAVE_CLOSE_ROUTE;
        SaveCurrentRoute(true, true);
        if (bAnnounce) {
            SayWithWait(getString(R.string.app_noroute));
        }
        // RouteName is cleared only after SaveCurrentRoute has been called.
        RouteName = "";
    }

    private void SayWithWait(String Message) {
        // The flag is set before say() so it is already in place when speech starts.
        bWaitUntilSpeakFinish = true;
        say(Message);
    }

    private void ShowShareLocationMenu() {
        if (Settings.IsDemo) {
            Common.toastMessage(getString(R.string.main_demo));
        } else {
            Intent intentShare = new Intent(MainActivity.this,
                    SelectPointActivity.class);
            intentShare.putExtra("Mode", 22);
            MainActivity.this.startActivityForResult(intentShare, REQUEST_CODE);

        }
    }

    // Checks the recognized text for the first non-empty key found and stores its parameter in VoicePar
    private boolean VoiceCommHit(String RecStr, String Key1, String Key2,
                                 String Key3) {
        // When no key matches, VoicePar keeps its previous value and false is returned.
        boolean RetVal = false;
        if ((Key1.length() > 0) && RecStr.contains(Key1)) {
            VoicePar = "";
            VoicePar = GetParFromString(Key1, RecStr);
            RetVal = true;
        } else if ((Key2.length() > 0) && RecStr.contains(Key2)) {
            VoicePar = "";
            VoicePar = GetParFromString(Key2, RecStr);
            RetVal = true;
        } else if ((Key3.length() > 0) && RecStr.contains(Key3)) {
            VoicePar = "";
            VoicePar = GetParFromString(Key3, RecStr);
            RetVal = true;
        }
        return RetVal;
    }

    private void ShowHelp(String HelpText, String Title) {
        Intent bkintent = new Intent(this, AboutActivity.class);
        bkintent.putExtra("Title", Title);
        bkintent.putExtra("Content", HelpText);
        startActivity(bkintent);
    }

}
