package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * This is the main screen. talker is the speech engine whose speaking state the voice commands
 * wait on before acting.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {    
	TextToSpeech talker;
	
	/**
	 * The point-audio command sets this just before onPlay is called.
	 */
	private static String mFileName = "";	
	
	/**
	 * "###.#" keeps at most one decimal and drops a trailing zero. "####" rounds to whole metres.
	 */
	private static final NumberFormat nf_kmh = new DecimalFormat("###.#");
	private static final NumberFormat nf_alt = new DecimalFormat("####");
	private boolean isNetLocation=false;
	private boolean bVoiceRecActive=false;		
		
	private Resources AppRes; 		
	private TextView PointText;
	private int soundID;
	private int soundID_dir0;
	private int soundID_dir3;
	private double currentLat=0.0;
	private double currentLng=0.0;
	private boolean mStartPlaying=true;
	private float CurrentSpeed=0.0F;
	private String RouteName="";
	/**
	 * -1 means no target point. Every command checks CurrentTarget > -1 before using it as a point
	 * index.
	 */
	private int CurrentTarget=-1;
	private int TargetMode=-1;
	private String strGPSStatus="GPS";
	private boolean bGPS_OK=false;
	private boolean bOnRoute=false;
	private float GPSAccuracy=0.0F;
	private boolean bFollowUp=true;
	private boolean bCompassMode=false;
	private int LookAroundPoint=-1;
	private String FileToOpen="";
	private int IsDatabase=0;
	private double CurrentAltitude=0.0;
	private int WatchDirection=0;
	private int ActionOnTimer=0;
	private String AddressToLoc="";
	private String VoicePar="";
	private String VoiceParCache="";
	private int GeoCoderResTask=0;
	private int VoiceRecQuestion=0;
	private int TimerCallCnt=0;
	
	/**
	 * This handles speech recognition callbacks. Only final results trigger commands; partial
	 * results and events are ignored.
	 */
	class listener implements RecognitionListener        
	{            
		 @Override
		 public void onResults(Bundle results)        
		 {                
			 bFollowUp=true;
			 boolean bVoiceHit=false;			 			 
			 
			 bVoiceRecActive=false;
			 ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);    
			 // Candidates are tried in the recognizer's order, and the loop stops at the first one
			 // that matches any command, so a lower-ranked candidate is used only when no better
			 // one matched. The else-if order matters too: a phrase that fits two commands runs
			 // only the earlier one.
			 for (int i = 0; i < data.size(); i++)    
			 {                    
				String SpeechResult=data.get(i).toString();
				
				if (VoiceCommHit(SpeechResult,getString(R.string.vcom_help),"",""))
				{
					bVoiceHit=true;
					
					String sHelp=BuildVoiceComHelp();
					// Without a parameter, the localized help text is shown if it is not empty;
					// otherwise the list built from the commands is shown. With a parameter, only
					// the lines that contain it are shown.
					if (VoicePar.length()==0)
					{
						if (getString(R.string.vcom_helptext).length()>0)
							ShowHelp(getString(R.string.vcom_helptext),getString(R.string.main_menu_help));
						else
							ShowHelp(sHelp,getString(R.string.main_menu_help));
					}
					else
					{
						PointText.setText(VoicePar);
						
						String HelpSuggestions="";
						String[] separated = sHelp.split("\n");						
						if (separated.length>0)
						{
							for (String item : separated)
							{
								if (item.contains(VoicePar))
									HelpSuggestions=HelpSuggestions+item+"\n";
							}
						}
						
						if (HelpSuggestions.length()>0)
							ShowHelp(HelpSuggestions,getString(R.string.main_menu_help));
						else
							bVoiceHit=false;
					}
					// This break leaves the candidate loop even when the help filter found nothing
					// and bVoiceHit was cleared. The other candidates are then not tried, and the
					// unknown-command message quotes the first candidate.
					break;
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_addpointfromaddress1), getString(R.string.vcom_addpointfromaddress2), getString(R.string.vcom_addpointfromaddress3)))
				{
					bVoiceHit=true;
					NewPointFromAddress_Init(VoicePar);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_newpoint1), getString(R.string.vcom_newpoint2), getString(R.string.vcom_newpoint3)))
				{
					bVoiceHit=true;
					PointText.setText(VoicePar);
					
					// A latitude of exactly 0 is taken throughout as "no position yet". Commands
					// that need a position also require a GPS fix or a network location.
					if ((bGPS_OK || isNetLocation) && currentLat!=0)
						CreateNewPoint(VoicePar,false);
					else
						SayWithWait(getString(R.string.unavailable));					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_addrdist1), getString(R.string.vcom_addrdist2), getString(R.string.vcom_addrdist3)))
				{
					bVoiceHit=true;
					PlaySound(soundID_dir3);
					
					String ComAddress=VoicePar;
					// With no spoken address, the address last sent to the geocoder is reused. The
					// heading-to-address command below has no such fallback.
					if (ComAddress.length()==0 && AddressToLoc.length()>0)
						ComAddress=AddressToLoc;
										
					if (ComAddress.length()==0)					
						SayWithWait(getString(R.string.main_addressunavailable));					
					else if (currentLat==0)
						SayWithWait(getString(R.string.app_no_location));
					else
					{
						AddressToLoc=ComAddress;						
						// GeoCoderResTask is set before the task starts: 1 for the distance
						// command and 2 for the heading command.
						GeoCoderResTask=1;						
						new GeocoderTask().execute((Void)null);
					}
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_headingaddress1), getString(R.string.vcom_headingaddress2), getString(R.string.vcom_headingaddress3)))
				{
					bVoiceHit=true;
					PlaySound(soundID_dir3);
					
					String ComAddress=VoicePar;
					
					if (ComAddress.length()==0)					
						SayWithWait(getString(R.string.main_addressunavailable));					
					else if (currentLat==0)
						SayWithWait(getString(R.string.app_no_location));
					else
					{
						AddressToLoc=ComAddress;																								
						GeoCoderResTask=2;						
						new GeocoderTask().execute((Void)null);
					}
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_dist1), getString(R.string.vcom_dist2), getString(R.string.vcom_dist3)))
				{
					// Only the distance command passes its parameter through CleanVoicePar before
					// the point lookup.
					VoicePar=CleanVoicePar(VoicePar);
					
					bVoiceHit=true;					
					if (VoicePar.length()==0)
					{
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0 && CurrentTarget>-1)
						{
							// The distance is formatted twice from the same values. The text with
							// the second flag false is shown, and the text with it true is spoken.
							String Info=Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(CurrentTarget).floatValue(),XmlPullParsing.GetLng(CurrentTarget).floatValue(),currentLat, currentLng),false,false);
							PointText.setText(Info);
							
							Info=Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(CurrentTarget).floatValue(),XmlPullParsing.GetLng(CurrentTarget).floatValue(),currentLat, currentLng),true,false);
							SayWithWait(Info);
						}
						else
							SayWithWait(getString(R.string.unavailable));
					}
					else
					{
						PointText.setText(VoicePar);
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
						{
							int Found=FindPointByName(VoicePar);
							if (Found>-1)
							{
								String Info=Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(Found).floatValue(),XmlPullParsing.GetLng(Found).floatValue(),currentLat, currentLng),false,false);
								PointText.setText(XmlPullParsing.GetPointTitle(Found) + ", " +Info);
								
								Info=Common.GetDistanceInfo(calculateDistance(XmlPullParsing.GetLat(Found).floatValue(),XmlPullParsing.GetLng(Found).floatValue(),currentLat, currentLng),true,false);
								SayWithWait(Info);
							}
							else
							{
								String Info=VoicePar + " " +getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}

						}
						else SayWithWait(getString(R.string.unavailable));						
					}					 					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_heading1), getString(R.string.vcom_heading2), getString(R.string.vcom_heading3)))
				{
					bVoiceHit=true;
					if (VoicePar.length()==0)
					{
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0 && CurrentTarget>-1)
						{
							String Info=GetHeading(XmlPullParsing.GetLat(CurrentTarget).floatValue(),XmlPullParsing.GetLng(CurrentTarget).floatValue());
							PointText.setText(Info);
							
							SayWithWait(Info);
						}
						else
							SayWithWait(getString(R.string.unavailable));
					}
					else
					{
						PointText.setText(VoicePar);
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
						{
							int Found=FindPointByName(VoicePar);
							if (Found>-1)
							{
								String Info=GetHeading(XmlPullParsing.GetLat(Found).floatValue(),XmlPullParsing.GetLng(Found).floatValue());
								PointText.setText(XmlPullParsing.GetPointTitle(Found) + ", " +Info);								
								SayWithWait(Info);
							}
							else
							{
								String Info=VoicePar + " " + getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}							
						}
						else SayWithWait(getString(R.string.unavailable));						
					}					 					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_editpoint1), getString(R.string.vcom_editpoint2), getString(R.string.vcom_editpoint3)))
				{
					bVoiceHit=true;
					// Editing without a name uses the current target and needs a position. Editing
					// by name needs only loaded points.
					if (VoicePar.length()==0)
					{
						if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0 && CurrentTarget>-1)					
							OpenPointEdit(CurrentTarget);
						else
							SayWithWait(getString(R.string.unavailable));
					}
					else
					{
						PointText.setText(VoicePar);
						if (XmlPullParsing.GetSize()>0)
						{
							int Found=FindPointByName(VoicePar);
							if (Found>-1)							
								OpenPointEdit(Found);
							else
							{
								String Info=VoicePar + " " + getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}							
						}
					}					 					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_recon1), getString(R.string.vcom_recon2), getString(R.string.vcom_recon3)))
				{
					bVoiceHit=true;
					if (RouteRecord.Enabled)
						PlaySound(soundID);
					else
					{						
						// The parameter becomes the route name only when it is longer than two
						// characters; otherwise RouteRecord keeps its current name.
						if (VoicePar.length()>2)
							RouteRecord.RouteName=VoicePar;

						RouteRecord.Title=getString(R.string.main_point);
						RouteRecord.Init();
						// The order is kept as written: Init, then a 0,0 entry, then the shared
						// position from Common, and only then Enabled. A new record therefore
						// always starts with these two entries.
						RouteRecord.AddLoc(0,0,"","","");
						RouteRecord.AddLoc(Common.Lat,Common.Lng,"","","");
						RouteRecord.Enabled=true;						

						String Info=getString(R.string.main_recorded);
						PointText.setText(Info);
						SayWithWait(Info);
					}				
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_openroute1), getString(R.string.vcom_openroute2), getString(R.string.vcom_openroute3)))
				{
					bVoiceHit=true;							 					
					if (VoicePar.length()>0)
					{
						PointText.setText("\"" + VoicePar + "\"");
						if (OpenRouteByName(VoicePar,false)==0)
							SayWithWait(getString(R.string.app_searchend) + " " + VoicePar);						
					}
					else SayWithWait(getString(R.string.newroute_routenamemissing));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_opendb1), getString(R.string.vcom_opendb2), getString(R.string.vcom_opendb3)))
				{
					bVoiceHit=true;							 					
					if (VoicePar.length()>0)
					{
						PointText.setText("\"" + VoicePar + "\"");
						if (OpenRouteByName(VoicePar,true)==0)
							SayWithWait(getString(R.string.app_searchend) + " " + VoicePar);							
					}
					else SayWithWait(getString(R.string.newroute_routenamemissing));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_routemodedest1), getString(R.string.vcom_routemodedest2), getString(R.string.vcom_routemodedest3)))
				{						
					bVoiceHit=true;
					if (bOnRoute && XmlPullParsing.GetSize()>0)
					{
						// Without a name, -1 is passed instead of a point index.
						if (VoicePar.length()>0)
						{
							PointText.setText(VoicePar);
							
							int Found=FindPointByName(VoicePar);
							if (Found>-1)
								SelectRouteModeDestination(Found);
							else
							{
								String Info=VoicePar + " " + getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}
						}
						else
							SelectRouteModeDestination(-1);							
					}
					else SayWithWait(getString(R.string.unavailable));						
				}					
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_mselpoint1), getString(R.string.vcom_mselpoint2), getString(R.string.vcom_mselpoint3)))
				{	
					bVoiceHit=true;
					if (VoicePar.length()==0)
					{
						if (XmlPullParsing.GetSize()>0)
							SetSelPointMode();
					}
					else
					{
						PointText.setText(VoicePar);
						if (XmlPullParsing.GetSize()>0)
						{
							int Found=FindPointByName(VoicePar);
							if (Found>-1)
							{
								// Map tiles are switched off, with a toast, before a named point
								// becomes the target.
								if (Settings.MapTiles)
								{
									Settings.MapTiles=false;
									Common.toastMessage(getString(R.string.map_tiles) + " " +getString(R.string.setting_off));
								}
								
								SetTargetPoint(Found);
							}
							else
							{
								String Info=VoicePar + " " + getString(R.string.app_searchend);
								PointText.setText(Info);
								SayWithWait(Info);
							}							
						}
					}									 	    									
				}					
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_newroute1), getString(R.string.vcom_newroute2), getString(R.string.vcom_newroute3)))
				{
					bVoiceHit=true;
					// A parameter shorter than two characters leaves creation to the timer
					// (ActionOnTimer 7). This command clears IsDatabase only in that case, while
					// the database command sets it to 1 before either path.
					if (VoicePar.length()>1)					
						CreateNewData(VoicePar,"",0);												
					else
					{						
						IsDatabase=0;
						ActionOnTimer=7;						
					}										
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_newdb1), getString(R.string.vcom_newdb2), getString(R.string.vcom_newdb3)))
				{
					bVoiceHit=true;
					IsDatabase=1;
					if (VoicePar.length()>1)
						CreateNewData(VoicePar,"",IsDatabase);
					else
					{
						ActionOnTimer=7;																		
					}										
				
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_watchloc1), getString(R.string.vcom_watchloc2), getString(R.string.vcom_watchloc3)))
				{
					bVoiceHit=true;
					if (VoicePar.length()==0)					
						ShowShareLocationMenu();
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigpointwalk1), getString(R.string.vcom_navigpointwalk2), getString(R.string.vcom_navigpointwalk3)))
				{
					bVoiceHit=true;
					// Travel mode codes as used here are 4 walking, 1 car and 2 transit. The
					// address commands pass the same codes.
					NavigateToPointByVoice_Init(VoicePar,4);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigpointcar1), getString(R.string.vcom_navigpointcar2), getString(R.string.vcom_navigpointcar3)))
				{
					bVoiceHit=true;
					NavigateToPointByVoice_Init(VoicePar,1);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigpointtransit1), getString(R.string.vcom_navigpointtransit2), getString(R.string.vcom_navigpointtransit3)))
				{
					bVoiceHit=true;
					NavigateToPointByVoice_Init(VoicePar,2);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigaddresswalk1), getString(R.string.vcom_navigaddresswalk2), getString(R.string.vcom_navigaddresswalk3)))
				{
					bVoiceHit=true;
					NavigateToAddress_Init(VoicePar,4);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigaddresscar1), getString(R.string.vcom_navigaddresscar2), getString(R.string.vcom_navigaddresscar3)))
				{
					bVoiceHit=true;
					NavigateToAddress_Init(VoicePar,1);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_navigaddresstransit1), getString(R.string.vcom_navigaddresstransit2), getString(R.string.vcom_navigaddresstransit3)))
				{
					bVoiceHit=true;
					NavigateToAddress_Init(VoicePar,2);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_poi1), getString(R.string.vcom_poi2), getString(R.string.vcom_poi3)))
				{
					bVoiceHit=true;
					// The POI search checks the shared Common position and needs both coordinates
					// non-zero, unlike the other commands, which check only currentLat.
					if (Common.Lat==0 || Common.Lng==0)
						SayWithWait(getString(R.string.unavailable));
					else
						RunGooglePOI(VoicePar,"");
				}				
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_reply1), getString(R.string.vcom_reply2), getString(R.string.vcom_reply3)))
				{
					bVoiceHit=true;
					// The message text is kept in VoiceParCache for the later send. The recipient
					// falls back from XmlPullParsing.MessageFromName to
					// Settings.WatchPeerFullName, then to Settings.WatchPeerName.
					VoiceParCache=VoicePar;
					
					String ToName=XmlPullParsing.MessageFromName;
					if (ToName.length()==0) ToName=Settings.WatchPeerFullName;					
					if (ToName.length()==0) ToName=Settings.WatchPeerName;					
					if (ToName.length()==0)
					{
						say(getString(R.string.unavailable));
						// With no recipient, the loop stops with bVoiceHit already set, so no
						// unknown-command message follows.
						break;
					}
					
					// The question is spoken now, and the follow-up is left to the timer with
					// TimerCallCnt 5. ActionOnTimer is 11 here, 9 for SMS and 10 for finish.
					SayWithWait(getString(R.string.track_messagefor) + ToName + " " + VoicePar);
					TimerCallCnt=5;
					ActionOnTimer=11;
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_nearest1), "", ""))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
						LookAroundSwipeInfo_Nearest();
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_front1), getString(R.string.vcom_front2), getString(R.string.vcom_front3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
					{
						// WatchDirection runs clockwise: 0 front, 1 right, 2 behind, 3 left.
						// LookAroundPoint is reset to -1 before each wedge search.
						WatchDirection=0;
						LookAroundPoint=-1;
						PointsInWedge(true);
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_behind1), getString(R.string.vcom_behind2), getString(R.string.vcom_behind3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
					{
						WatchDirection=2;
						LookAroundPoint=-1;
						PointsInWedge(true);
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_left1), getString(R.string.vcom_left2), getString(R.string.vcom_left3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
					{
						WatchDirection=3;
						LookAroundPoint=-1;
						PointsInWedge(true);
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_right1), getString(R.string.vcom_right2), getString(R.string.vcom_right3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && (bGPS_OK || isNetLocation) && currentLat!=0)
					{
						WatchDirection=1;
						LookAroundPoint=-1;
						PointsInWedge(true);
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_addron1), getString(R.string.vcom_addron2), getString(R.string.vcom_addron3)))
				{
					bVoiceHit=true;
					Settings.SayAddress=true;
					SayWithWait(getString(R.string.main_menu_address) + ": " + getString(R.string.app_yes));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_addroff1), getString(R.string.vcom_addroff2), getString(R.string.vcom_addroff3)))
				{
					bVoiceHit=true;
					Settings.SayAddress=false;
					SayWithWait(getString(R.string.main_menu_address) + ": " + getString(R.string.app_no));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_speed1), getString(R.string.vcom_speed2), getString(R.string.vcom_speed3)))
				{
					bVoiceHit=true;
					// CurrentSpeed is in m/s, and multiplying by 3600/1000 gives km/h. For
					// example, 2.5 m/s becomes 9, which "###.#" shows as "9", and 1.5 m/s becomes
					// "5.4".
					double kmphSpeed=CurrentSpeed*3600/1000;
					String Info=nf_kmh.format(kmphSpeed) + " km/h";
					PointText.setText(getString(R.string.main_speed) + ": " + Info);
					SayWithWait(Info);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_height1), getString(R.string.vcom_height2), getString(R.string.vcom_height3)))
				{
					bVoiceHit=true;
					// The int cast picks the plural form from the truncated metres, while nf_alt
					// rounds the displayed number. For example, 245.7 m uses quantity 245 but
					// shows "246".
					String Info=AppRes.getQuantityString(R.plurals.dist_m,(int)CurrentAltitude,nf_alt.format(CurrentAltitude));
					PointText.setText(getString(R.string.app_altitude) + ": " + Info);
					SayWithWait(Info);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_gps1), getString(R.string.vcom_gps2), getString(R.string.vcom_gps3)))
				{
					bVoiceHit=true;
					// The float accuracy is inserted through %1$s, so it appears in its plain
					// string form, e.g. "12.0".
					String Info=strGPSStatus + "\n" + String.format("\n"+getString(R.string.main_accuracy)+"%1$s", GPSAccuracy);
					PointText.setText(Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_recoff1), getString(R.string.vcom_recoff2), getString(R.string.vcom_recoff3)))
				{
					bVoiceHit=true;
					if (RouteRecord.Enabled)
					{
						// Recording is switched off before the last position is added and saved.
						// Any exception from these three calls is swallowed, so the saved
						// confirmation is spoken even if saving threw.
						RouteRecord.Enabled=false;
						
						// zapiseme posledni pozici a ulozime
						try  {
							RouteRecord.AddLoc(currentLat, currentLng,"manual","","");
							RouteRecord.AddLastPointAddress();
							RouteRecord.SaveRecord("");
							}catch(Exception e){}
						
						String Info=getString(R.string.main_record_saved);
						PointText.setText(Info);
						SayWithWait(Info);
					}
					else
						PlaySound(soundID);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_mnearest1), getString(R.string.vcom_mnearest2), getString(R.string.vcom_mnearest3)))
				{
					bVoiceHit=true;
					// TargetMode -1 while not on a route already counts as nearest mode, so the
					// mode is only announced.
					if (TargetMode==-1 && ! bOnRoute)
						SayWithWait(getString(R.string.main_modeselected) + " " + getString(R.string.main_nearest));					
					else
						SetNearestMode();
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_mroute1), getString(R.string.vcom_mroute2), getString(R.string.vcom_mroute3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SayWithWait(getString(R.string.main_modeselected) + " " + getString(R.string.app_mode_route));
					else
						SetRouteMode();
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_closeroute1), getString(R.string.vcom_closeroute2), getString(R.string.vcom_closeroute3)))
				{
					bVoiceHit=true;				
					CloseRoute(true);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_closedb1), getString(R.string.vcom_closedb2), getString(R.string.vcom_closedb3)))
				{
					bVoiceHit=true;					
					CloseRoute(true);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_compasson1), getString(R.string.vcom_compasson2), getString(R.string.vcom_compasson3)))
				{
					bVoiceHit=true;
					// An open compass is closed with false before another compass mode is set; the
					// off commands close it with true.
					if (bCompassMode)
						CloseCompass(false);
				
					SetCompassMode(1);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_compassoff1), getString(R.string.vcom_compassoff2), getString(R.string.vcom_compassoff3)))
				{
					bVoiceHit=true;
					if (bCompassMode)
						CloseCompass(true);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_approach1), getString(R.string.vcom_approach2), getString(R.string.vcom_approach3)))
				{
					bVoiceHit=true;
					if (bCompassMode)
						CloseCompass(false);				
					SetCompassMode(2);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_approachoff1), getString(R.string.vcom_approachoff2), getString(R.string.vcom_approachoff3)))
				{
					bVoiceHit=true;
					if (bCompassMode)
						CloseCompass(true);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_nextpoint1), getString(R.string.vcom_nextpoint2), getString(R.string.vcom_nextpoint3)))
				{
					bVoiceHit=true;
					// The SetRouteModeOption codes are 1 next point, 2 previous point, 3 to
					// destination and 5 route info.
					if (bOnRoute)
						SetRouteModeOption(1);
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_prevpoint1), getString(R.string.vcom_prevpoint2), getString(R.string.vcom_prevpoint3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SetRouteModeOption(2);
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_routepttodest1), getString(R.string.vcom_routepttodest2), getString(R.string.vcom_routepttodest3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SetRouteModeOption(3);
					else SayWithWait(getString(R.string.unavailable));
				}								
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_routemodeinfo1), getString(R.string.vcom_routemodeinfo2), getString(R.string.vcom_routemodeinfo3)))
				{
					bVoiceHit=true;
					if (bOnRoute)
						SetRouteModeOption(5);
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_targetpoint1), getString(R.string.vcom_targetpoint2), getString(R.string.vcom_targetpoint3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && CurrentTarget>-1)
					{
						String Info=XmlPullParsing.GetPointTitle(CurrentTarget);
						PointText.setText(Info);
						SayWithWait(Info);
					}
					else SayWithWait(getString(R.string.unavailable));					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_pointdesc1), getString(R.string.vcom_pointdesc2), getString(R.string.vcom_pointdesc3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && CurrentTarget>-1)
					{
						String Info=XmlPullParsing.GetPointDesc(CurrentTarget);
						PointText.setText(Info);
						SayWithWait(Info);
					}
					else SayWithWait(getString(R.string.unavailable));					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_route1), getString(R.string.vcom_route2), getString(R.string.vcom_route3)))
				{
					bVoiceHit=true;					
					String Info=XmlPullParsing.CurrentRoute;
					if (Info.length()==0) Info=getString(R.string.app_noroute);						
					PointText.setText(Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_numpoints1), getString(R.string.vcom_numpoints2), getString(R.string.vcom_numpoints3)))
				{
					bVoiceHit=true;
					XmlPullParsing.UpdateLayers();
					String Info=Integer.toString(XmlPullParsing.WatchedPointsSize);
					PointText.setText(getString(R.string.main_menu_points) + " " + Info);
					SayWithWait(Info);																
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_avspeed1), getString(R.string.vcom_avspeed2), getString(R.string.vcom_avspeed3)))
				{
					bVoiceHit=true;
					String Info=RouteRecord.strPathSpeed+ " km/h";
					PointText.setText(getString(R.string.main_avspeed) + Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_time1), getString(R.string.vcom_time2), getString(R.string.vcom_time3)))
				{
					bVoiceHit=true;
					String Info=RouteRecord.strPathTime;					
					PointText.setText(getString(R.string.main_time) + " " + Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_totaldist1), getString(R.string.vcom_totaldist2), getString(R.string.vcom_totaldist3)))
				{
					bVoiceHit=true;
					String Info=RouteRecord.strPathLength;					
					PointText.setText(getString(R.string.main_routelen) + " " + Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_routestat1), getString(R.string.vcom_routestat2), getString(R.string.vcom_routestat3)))
				{
					bVoiceHit=true;
					String Info;
					if (RouteRecord.PathLen>0)
						Info=GetCounters();
					else Info=getString(R.string.unavailable);
			
					PointText.setText(Info);
					SayWithWait(Info);					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_peerloc1), getString(R.string.vcom_peerloc2), getString(R.string.vcom_peerloc3)))
				{
					bVoiceHit=true;					
					// Without a network nothing is said or played. Without both login fields only
					// the sound plays. Otherwise the request is left to the timer with
					// ActionOnTimer 8.
					if (isNetworkAvailable())
					{
						if (Settings.LoginName.length()>0 && Settings.LoginPassword.length()>0)
						{
							ActionOnTimer=8;
						}
						else
							PlaySound(soundID);					
					}
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_peerwatchon1), getString(R.string.vcom_peerwatchon2), getString(R.string.vcom_peerwatchon3)))
				{
					bVoiceHit=true;
					Settings.WatchPeer=true;
					String Info=getString(R.string.track_announce) + ": " + getString(R.string.app_yes);
					SayWithWait(Info);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_peerwatchoff1), getString(R.string.vcom_peerwatchoff2), getString(R.string.vcom_peerwatchoff3)))
				{
					bVoiceHit=true;
					Settings.WatchPeer=false;
					String Info=getString(R.string.track_announce) + ": " + getString(R.string.app_no);
					SayWithWait(Info);
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_pointaudio1), getString(R.string.vcom_pointaudio2), getString(R.string.vcom_pointaudio3)))
				{
					bVoiceHit=true;
					if (XmlPullParsing.GetSize()>0 && CurrentTarget>-1)
					{
						mFileName=XmlPullParsing.GetRecord(CurrentTarget);
						if (mFileName.length()>0)
						{
							// The recording is looked up as <data path>/<record name>.3gp. An
							// empty record name means the point has no recording.
							mFileName=XmlPullParsing.GetDataPath()+"/" + mFileName + ".3gp"; 
														
							say("");
							PlaySound(soundID_dir0);							
							onPlay(mStartPlaying);												
						}
						else SayWithWait(getString(R.string.editpoint_norec));
					}
					else SayWithWait(getString(R.string.unavailable));
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_sendsms1), getString(R.string.vcom_sendsms2), getString(R.string.vcom_sendsms3)))
				{
					bVoiceHit=true;
					SayWithWait(getString(R.string.main_menu_sms) + "?");
					
					TimerCallCnt=5;
					ActionOnTimer=9;
				}
				else if(VoiceRecQuestion>0)
				{
					// A pending yes/no question is answered only when this candidate matched none
					// of the commands above. The finish command is tested below this branch, so
					// saying it while a question is open counts as an answer, not as a new finish
					// request.
					bVoiceHit=true;
					// This matches when the recognized text contains the lowercased localized
					// "yes" anywhere. VoiceRecQuestion 1 sends the SMS, 2 finishes the activity
					// and 3 sends the message. Any other reply is answered "no", and the question
					// is cleared either way.
					if (SpeechResult.contains(getString(R.string.app_yes).toLowerCase()))
					{
						if (VoiceRecQuestion==1)
							sendSMS();
								
						if (VoiceRecQuestion==2)						
							finish();
								
						if (VoiceRecQuestion==3)
							SendMessage();
					}
					else SayWithWait(getString(R.string.app_no));
					VoiceRecQuestion=0;
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_finish1), getString(R.string.vcom_finish2), getString(R.string.vcom_finish3)))
				{
					bVoiceHit=true;
					SayWithWait(getString(R.string.vcom_finish1) + "?");

					TimerCallCnt=5;
					ActionOnTimer=10;
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_address1), getString(R.string.vcom_address2), getString(R.string.vcom_address3)))
				{
					bVoiceHit=true;
					PlaySound(soundID_dir3);
					
					GetAddress_Async();					
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_route_recalc1), getString(R.string.vcom_route_recalc2), getString(R.string.vcom_route_recalc3)))
				{
					bVoiceHit=true;					
					RecalculateRoute();					
				}					
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_transport_exit1), getString(R.string.vcom_transport_exit2), getString(R.string.vcom_transport_exit3)))
				{
					bVoiceHit=true;
					SendMessageToTransport(10, "exit");			
				}								
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_transport_line1), getString(R.string.vcom_transport_line2), getString(R.string.vcom_transport_line3)))
				{
					bVoiceHit=true;
					// Unlike the other transport commands, this one passes the whole recognized
					// phrase, not just the parameter.
					SendMessageToTransport(10, SpeechResult);			
				}				
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_transport_nearby1), getString(R.string.vcom_transport_nearby2), getString(R.string.vcom_transport_nearby3)))
				{
					bVoiceHit=true;
					SendMessageToTransport(10, "nearby");			
				}				
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_maptiles_on1), getString(R.string.vcom_maptiles_on2), getString(R.string.vcom_maptiles_on3)))
				{
					bVoiceHit=true;
					Settings.MapTiles=true;
					say(getString(R.string.map_tiles) + ": " + getString(R.string.app_yes));
					if (currentLat==0)
						Common.toastMessage(getString(R.string.app_no_location));
					else
					{
						// The open route and its database flag are remembered only when a position
						// is known, so that turning tiles off can reopen them.
						Settings.RouteBeforeTile=RouteName;
						Settings.IsDatabaseBeforeTile=IsDatabase;
						
						UpdateTile();
					}						
				}
				else if(VoiceCommHit(SpeechResult, getString(R.string.vcom_maptiles_off1), getString(R.string.vcom_maptiles_off2), getString(R.string.vcom_maptiles_off3)))
				{
					bVoiceHit=true;
					Settings.MapTiles=false;
					say(getString(R.string.map_tiles) + ": " + getString(R.string.app_no));
					
					try {
						// The code waits 200 ms, then polls every 100 ms until the speech engine
						// is quiet. This callback is blocked until the confirmation has been
						// spoken and before the earlier data is reopened or closed.
						Thread.sleep(200);
						} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					//cekame na dohrani recove zpravy										
					while (talker.isSpeaking())
					{												
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {								
							e.printStackTrace();
						}						
					}
					
					// Reopening the route or database that was open when tiles were turned on is
					// left to the timer, through FileToOpen and ActionOnTimer 6. If nothing was
					// remembered, the current one is closed.
					if (Settings.RouteBeforeTile.length()>0)
					{
						FileToOpen=Settings.RouteBeforeTile;
						IsDatabase=Settings.IsDatabaseBeforeTile;
						
						ActionOnTimer=6;
					}
					else CloseRoute(true);
									
				}
				
				if (bVoiceHit)break;				
			 }
			 
			 if (! bVoiceHit)
			 {
				 // The unknown-command message quotes the top candidate, or nothing when the list
				 // is empty.
				 String RecWord="";
				 if (data.size()>0) RecWord=data.get(0).toString(); 
				
				 say(getString(R.string.vcom_unknown) + " " + RecWord);
				 PointText.setText("? " + RecWord);
			 }
		 }                

		 @Override
		 public void onPartialResults(Bundle partialResults)        
		 {                
		 }                
		 
		 @Override
		 public void onEvent(int eventType, Bundle params)        
		 {                
		 }         
	}
}
