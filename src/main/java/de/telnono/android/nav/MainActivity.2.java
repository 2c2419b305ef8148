package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements
		TextToSpeech.OnInitListener {

	private static String mFileName = "";
	private MediaPlayer mPlayer = null;
	private boolean mStartPlaying = true;
	private String RouteName = "";
	private double CurrentDistance = 0;
	private int CurrentTarget = -1;
	private int TargetMode = -1;
	private boolean bGPS_OK = false;
	private boolean bGPS_State = true;
	private String SayOnTimer = "";
	private boolean bSayOnTimer = false;
	private String AddSpeechStr = "";
	private boolean bAddSpeech = false;
	private int AddPlay = 0;
	private int PlayOnTimer = 0;
	private boolean bPlayOnTimer = false;
	private String strRouteInfo = "";
	private String strModeInfo = "";
	private boolean bOnRoute = false;
	private int SavedTarget = -1;
	private boolean bFollowUp = true;
	
	private int LookAroundPoint = -1;
	private boolean bGPSActiveHist = false;

	private int AfterSave = 0;
	private int AFTER_SAVE_OPEN = 1;
	private String FileToOpen = "";
	private int IsDatabase = 0;

	private int WatchDirection = 0;

	private int ActionOnTimer = 0;
	private int ShareLocationCountDown = 0;
	private int WatchPeerCountDown = 0;

	private boolean bShowDemoOnOpenRoute = false;
	private boolean bPlayAfterSay = false;

	private int VoiceRecQuestion = 0;
	private int TimerCallCnt = 0;
	private boolean isNetLocation = false;
	private int PointInTile = -1;
	private boolean bTransport = false;
	private boolean bOnSearchPointFromTiles = false;
	private boolean bInsideAlertWait = false;
	private String sInsideAlertSaved = "";
	private String sInsideAlert = "";
	private int InsideAlertSound = 0;
	private boolean _bSaveDataProgress = false;

	private int soundID_gps_on;
	private int soundID_gps_off;
	private TextView RouteText, PointText;
	private ImageButton Button_NearestMode, Button_RouteMode;

	private Runnable Timer_Tick = new Runnable() {
		public void run() {
				// Media button key codes mapped to the configured commands
				if (Settings.HandsFreeEvent > 0) {
					// The case values are not in the same order as the MEDIACommand indices, so 85
					// uses index 2 and 127 uses index 3. Keep this table and the command list in
					// step.
					switch ((int) Settings.HandsFreeEvent) {
					case 79:
						DispatchCommand(Settings.MEDIACommand.get(0));
						break;
					case 126:
						DispatchCommand(Settings.MEDIACommand.get(1));
						break;
					case 127:
						DispatchCommand(Settings.MEDIACommand.get(3));
						break;
					case 85:
						DispatchCommand(Settings.MEDIACommand.get(2));
						break;
					case 86:
						DispatchCommand(Settings.MEDIACommand.get(4));
						break;
					case 87:
						DispatchCommand(Settings.MEDIACommand.get(6));
						break;
					case 88:
						DispatchCommand(Settings.MEDIACommand.get(5));
						break;
					case 89:
						DispatchCommand(Settings.MEDIACommand.get(7));
						break;
					case 90:
						DispatchCommand(Settings.MEDIACommand.get(8));
						break;
					}
					// Cleared even for codes with no case, so each event is handled at most once.
					Settings.HandsFreeEvent = 0;
				}
				
				
			// While an inside alert is pending, every early return here skips the rest of the
			// tick, including GPS status changes and the location-sharing counters, until the
			// sound and the speech have finished.
			if (bInsideAlertWait) {
				if (InsideAlertSound > 0) {
					if (mPlayer != null && mPlayer.isPlaying())
						return;
					SayWithWait(sInsideAlert);
					InsideAlertSound = 0;
					return;
				}
				if (talker.isSpeaking())
					return;
				
				bInsideAlertWait = false;
				// The saved text is restored only if nothing has replaced the alert text in the
				// meantime.
				if (PointText.getText().toString().equals(sInsideAlert))
					PointText.setText(sInsideAlertSaved);
			}

			if (bSayOnTimer) {
				bSayOnTimer = false;
				say(SayOnTimer);
				SayOnTimer = "";
				// The recording is not started now. It is handed to PendingRec, and a later tick
				// starts it once the speech has finished.
				if (bPlayAfterSay) {
					PendingRec = mFileName;
					bPlayAfterSay = false;
					return;
				}
			}

			if (bPlayOnTimer) {
				bPlayOnTimer = false;
				talker.stop();
				PlaySound(PlayOnTimer);
			}

			if (PendingRec.length() > 0 && !talker.isSpeaking()) {
				mFileName = PendingRec;
				PendingRec = "";
				onPlay(mStartPlaying);
			}
			// Order of output: a queued sound plays first, and the extra speech waits until both
			// the speech engine and the media player are idle.
			if (bAddSpeech) {
				if (!talker.isSpeaking() && PendingRec.length() == 0) {
					if (AddPlay != 0) {
						int playind = AddPlay;
						AddPlay = 0;
						PlaySound(playind);
					} else {
						if (mPlayer == null || !mPlayer.isPlaying()) {
							bAddSpeech = false;
							say(AddSpeechStr);
							AddSpeechStr = "";
						}
					}
				}
			} else {
				if (AddPlay != 0) {
					if (!talker.isSpeaking() && PendingRec.length() == 0) {
						int playind = AddPlay;
						AddPlay = 0;
						PlaySound(playind);
					}
				}
			}

			// bGPS_State starts true and bGPS_OK starts false, so the first tick takes this
			// branch. bGPSActiveHist keeps that start from announcing a GPS loss before GPS has
			// ever been on.
			if (bGPS_State != bGPS_OK) {
				if (bGPS_OK) {
					bGPSActiveHist = true;

					if (Settings.SndGps) {
						PlaySound(soundID_gps_on);
						if (Settings.GpsInfo == 1) {
							// With the sound enabled, the spoken status is deferred through
							// AddSpeechStr so that it follows the sound instead of cutting it off.
							AddSpeechStr = getString(R.string.main_gpsstatus_on);
							bAddSpeech = true;
						}
					} else {
						if (Settings.GpsInfo == 1)
							say(getString(R.string.main_gpsstatus_on));
					}
					if (Settings.VibGPS) {
						Common.VibrateGpsOn();
					}
				} else if (bGPSActiveHist) {
					if (Settings.SndGps) {
						PlaySound(soundID_gps_off);
						if (Settings.GpsInfo == 1) {
							AddSpeechStr = getString(R.string.main_gpsstatus_off);
							bAddSpeech = true;
						}
					} else {
						if (Settings.GpsInfo == 1)
							say(getString(R.string.main_gpsstatus_off));
					}
					
					if (Settings.VibGPS) {
						Common.VibrateGpsOff();
					}
				}
				// Network location is switched on exactly when GPS is lost and off when GPS
				// returns.
				NetLocation(!bGPS_OK);
				
				bGPS_State = bGPS_OK;
				
			}

			UpdateGPSIfo();

			if (Settings.ShareLocation) {
				ShareLocationCountDown++;
				// A count above 5 means a publish attempt on every sixth tick. The counter resets
				// even when the network or the login is missing, so a failed attempt is not
				// retried early.
				if (ShareLocationCountDown > 5) {

					if (isNetworkAvailable() && Settings.LoginName.length() > 0
							&& Settings.LoginPassword.length() > 0) {
						PublishLocation();
					}
					ShareLocationCountDown = 0;
				}
			}

			if (Settings.WatchPeer) {
				WatchPeerCountDown++;
				if (WatchPeerCountDown > 5) {

					if (isNetworkAvailable() && Settings.LoginName.length() > 0
							&& Settings.LoginPassword.length() > 0) {
						RequestPeerLocation();
					}
					WatchPeerCountDown = 0;
				}
			}

		}
	};

	private Runnable TimerAction_Tick = new Runnable() {
		public void run() {
			if (ActionOnTimer > 0) {
				switch (ActionOnTimer) {
				case 1:
					LookAroundSwipeInfo_Nearest();
					break;
				case 2:
					WatchDirection = 0;
					LookAroundPoint = -1;
					PointsInWedge(true);
					break;
				case 3:
					WatchDirection = 1;
					LookAroundPoint = -1;
					PointsInWedge(true);
					break;
				case 4:
					WatchDirection = 2;
					LookAroundPoint = -1;
					PointsInWedge(true);
					break;
				case 5:
					WatchDirection = 3;
					LookAroundPoint = -1;
					PointsInWedge(true);
					break;
				case 6:
					Settings.RouteRecalc = false;
					AfterSave = AFTER_SAVE_OPEN;
					if (Settings.IsDemo)
						bShowDemoOnOpenRoute = true;
					
					SaveCurrentRoute(true, true);
					break;
				case 7:
					// Unlike case 6, this sets the file to open after the save to a new-route
					// marker.
					FileToOpen = (IsDatabase == 1 ? "&newdb" : "&new");
					AfterSave = AFTER_SAVE_OPEN;
					if (Settings.IsDemo)
						bShowDemoOnOpenRoute = true;
					
					SaveCurrentRoute(true, true);
					break;
				case 8:
						RequestPeerLocation();
						break;
				case 9:
					// Cases 9 to 12 wait until TimerCallCnt runs down. Their early returns skip
					// the reset of ActionOnTimer below, so the same action runs again on the next
					// tick.
					TimerCallCnt--;
					if ( TimerCallCnt > 0 ) return;
						
					if ( !UpdateVoiceSpeakingStatus() ){
						startVoiceRecognitionActivity();
						VoiceRecQuestion = 1;
					}
					else
						return;
					
					break;
				case 10:
					TimerCallCnt--;
					if ( TimerCallCnt > 0 ) return;
					
					if ( !UpdateVoiceSpeakingStatus() ){
						startVoiceRecognitionActivity();
						VoiceRecQuestion = 2;
					}
					else
						return;
					break;
				case 11:
					TimerCallCnt--;
					if ( TimerCallCnt > 0 ) return;
					
					if ( !UpdateVoiceSpeakingStatus() ){
						startVoiceRecognitionActivity();
						VoiceRecQuestion = 3;
					}
					else
						return;
					
					break;
				case 12:
					TimerCallCnt--;
					if ( TimerCallCnt > 0 ) return;
						
					SetTargetPoint(XmlPullParsing.GetSize() - 1);
					break;
				}
				ActionOnTimer = 0;
			}

			if (Common.ClientRequest > 0) {
				if (Common.ClientRequest == 1) {
					if ( Common.ClientRequestMessage.equals("_quit" ) ) {
						bTransport = false;
					}
					else {
						PointText.setText(Common.ClientRequestMessage);
						// QUEUE_ADD speaks the message after any current speech instead of
						// interrupting it.
						talker.speak(Common.ClientRequestMessage,
								TextToSpeech.QUEUE_ADD, null);
						Common.ClientRequestMessage = "";
					}	
				}
				Common.ClientRequest = 0;
			}

			ApproachByTimeEvent();
		}

	};

	
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
		@Override
		public void onSuccess(String message) {
			Log.e("MAIN.onResponseListener OK", message);
			// Messages are matched by substring in this order, so a message that contains both
			// "load" and "save" is handled as a load.
			if (message.contains("load")) {
				Settings.NavMode = -1;
				XmlPullParsing.Busy = false;
				PointText.setText(getString(R.string.app_loaded));
				int PointsCount = 0;
				// If the layer update fails, PointsCount stays 0 and the route label shows (0).
				try {
					XmlPullParsing.UpdateLayers();
					PointsCount = XmlPullParsing.WatchedPointsSize;
				} catch (Exception ee) {
				}
				
				Settings.GetCurrentSet(-1);
				ApplyPreferences();
				if (Settings.IsDemo) {
					// In demo mode the reported count is capped at 30. The demo dialog appears
					// only when the cap applies and the open was requested through a save-and-open
					// action.
					if (PointsCount > 30) {
						PointsCount = 30;
						if (bShowDemoOnOpenRoute)
							ShowDemoDialog();
					}
					bShowDemoOnOpenRoute = false;
				}

				// A point search from tiles keeps the current MapTiles setting for this one load
				// instead of taking it from the route name.
				if ( bOnSearchPointFromTiles ) 
					bOnSearchPointFromTiles = false;				
				else
					Settings.MapTiles = RouteName.contains("_map_tiles");

				if (IsDatabase == 1 || Settings.MapTiles || PointInTile>-1) {
					String RouteLabel = RouteName;
					if ( RouteLabel.contains( "_map_tiles" ) )
						RouteLabel = RouteLabel.replace("_map_tiles/","");
					
					strRouteInfo = RouteLabel + "(" + PointsCount + ")";
					bOnRoute = false;
					bFollowUp = true;
					if ( PointInTile > -1 ){
						SetTargetPoint(PointInTile);
						PointInTile = -1;
					}
					else{
						SavedTarget = -1;
						TargetMode = -1;
						strModeInfo = getString(R.string.main_nearest);
						if (Settings.LookWedge > 0) {
							strModeInfo += " "
									+ Common.NearViewLabel(Settings.LookWedge);
							Button_NearestMode
									.setContentDescription(getString(R.string.main_button_nearest)
											+ " "
											+ Common.NearViewLabel(Settings.LookWedge)
											+ " "
											+ getString(R.string.compassedit_view));
						} else
							Button_NearestMode
									.setContentDescription(getString(R.string.main_button_nearest));

						RouteText.setText(strRouteInfo + "-" + strModeInfo);

						Button_RouteMode.setEnabled(false);

						if (XmlPullParsing.GetSize() > 0
								&& (bGPS_OK || isNetLocation)) {
							CheckPosition();
							String PtInf = "";
							// The title and distance are added only when CurrentTarget is a valid
							// index.
							if (CurrentTarget > -1
									&& CurrentTarget < XmlPullParsing
											.GetSize()) {
								PtInf = XmlPullParsing
										.GetPointTitle(CurrentTarget)
										+ ", "
										+ Common.GetDistanceInfo(
												CurrentDistance, true, false);
							}
							if (Settings.SayRedirectEvent || Settings.SndRedirect) {

							}
							else{
								if (!Settings.MapTiles)
									SayWithWait(getString(R.string.app_loaded)
											+ " " + strRouteInfo + " "
											+ getString(R.string.main_nearest)
											+ PtInf);
								else
									SayWithWait(PtInf);
							}
								
						} else {
							if (!Settings.MapTiles)
								say(getString(R.string.app_loaded)
										+ strRouteInfo);
						}
					}
					
				} else {
					bOnRoute = false;
					PointText.setText("");
					strRouteInfo = RouteName + "(" + PointsCount + ")";
					
					// A saved route type is used once and then cleared. A saved 0 is applied as 4.
					if (Common.RouteType_Saved > -1) {
						if (Common.RouteType_Saved == 0)
							Common.RouteType_Saved = 4;
						Settings.RouteTypeSet(Common.RouteType_Saved);
						Common.RouteType_Saved = -1;
					} else {	
							Settings.RouteTypeGet(); 
					}
					Log.e("Rt", "Pass 1 AfterNavig - ? "
							+ Boolean.toString(Settings.RouteRecalc));
					
					SetRouteMode();
				}

			} else if (message.contains("save")) {
				XmlPullParsing.Busy = false;
				bFollowUp = true;
				if (_bSaveDataProgress) {
					PointText.setText(getString(R.string.app_saved));
					say(getString(R.string.app_saved));
				}
				AfterSaveAction();
			} else if (message.contains("print")) {
				PointText.setText(message);
			} else if (message.contains("seek")) {
				XmlPullParsing.Busy = false;
				bFollowUp = true;
				ShowSeekResult();
			} else {
				PointText.setText(message);
				say(message);
			}
		}

		@Override
		public void onFailure(String message) {
			PointText.setText(message);
		}
	};

	TextToSpeech talker;

	private String PendingRec = "";

}
