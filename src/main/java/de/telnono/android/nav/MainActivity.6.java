package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This is the main activity.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity  implements TextToSpeech.OnInitListener  {

	private TextView PointText;
	private TextView RouteText;
	private ImageButton Button_NearestMode;
 	SharedPreferences preferences;

	private EditText text;

  
	private double currentLat = 0.0;
	private double currentLng = 0.0;
 		
	int REQUEST_CODE = 1;
  
	private String RouteName = "";

	private double CurrentDistance = 0.0;
	
	private int CurrentTarget = -1;	// current point
	private int TargetMode = -1;	// current menu index
	
	private boolean bGPS_OK = false;
	
	private String strRouteInfo = "";
	private String strModeInfo="";	// auxiliary text about the active arrangements 
	
	private boolean bOnRoute=false;
	private int SavedTarget = -1;
	
	private boolean bFollowUp=true;
	
	private int SwipeSel=0;
	private int LookAroundPoint=-1;
	
	private int AfterSave=0;
	private int AFTER_SAVE_OPEN=1;
	private int AFTER_SAVE_SAVEAS=5;
	private String FileToOpen = "";		// name of the input schema to open
	private int IsDatabase = 0;			// indicator that the schedule or as a database
	private double head_hist[] = new double[4]; 
	private int ActionOnTimer=0;
	private boolean bShowDemoOnOpenRoute=false;
	
	private int TimerCallCnt = 0;
	
	private boolean isNetLocation=false;	// flag: location is provided from network
	
	// index of the point to select after a tile is opened
	private int PointInTile=-1;
	
	private int CurrentPointCount=0;
	
	private boolean bOnSearchPointFromTiles = false;
	
	private static final NumberFormat nf = new DecimalFormat("##.####");
	
	
	  // data z brouzdani a openresult
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  bFollowUp=true;
		  
		  Log.e("--Main.ret--", Integer.toString(resultCode));
		  
		  if (resultCode == 0){	// negativni odpoved na message 
			  if (XmlPullParsing.CurrentRoute.length() == 0 && XmlPullParsing.GetSize() == 0){
				  XmlPullParsing.CleanRoute();
				  PointText.setText("");
				  RouteText.setText("");
			  }
		  }
		  
		  if (resultCode == 3){
			  if (data.hasExtra("SelFile")){
			   	 Settings.MapTiles = false; 
				 Settings.RouteRecalc = false;
				 FileToOpen = data.getExtras().getString("SelFile");

				 AfterSave = AFTER_SAVE_OPEN;
				 
				 if (data.hasExtra("AsDb")){
					 IsDatabase = data.getExtras().getInt("AsDb");
				 }
				 
				 if (Settings.IsDemo)
					 bShowDemoOnOpenRoute=true;
				 
				 SaveCurrentRoute(true, true);
				 
				 boolean OpenNew = false;
				 if (data.hasExtra("newdata")){ // indicator from new datazone
					 OpenNew = true;
				 }
				 
				 if (!OpenNew)
					 Common.toastMessage((IsDatabase == 1 ? getString(R.string.mess_db_opened, FileToOpen) : getString(R.string.mess_rt_opened, FileToOpen)));	 
			}
		  }else if (resultCode == 4){
			  if (data.hasExtra("SelFile")){
					 String SelFileCommand = data.getExtras().getString("SelFile");
					 if (SelFileCommand.length() == 0)
						CloseRoute(true);
			 }
		  }else if (resultCode == 5){
			  if (Settings.IsDemo && (XmlPullParsing.GetSize() > 30)) {
				  ShowDemoDialog();
				  return;
			  }
			  
			  if (data.hasExtra("Sel")) {
					 OpenPointEdit(data.getExtras().getInt("Sel"));
			  }
		  }else if (resultCode == 8){ // novy datazone
			  if (data.hasExtra("Name")) {
				  String NewName = data.getExtras().getString("Name");
				  if (NewName.length() > 0){
					  int dbflag = data.getExtras().getInt("DB");
					  CreateNewData(NewName, "", dbflag);
					  Common.toastMessage((dbflag == 1 ? getString(R.string.mess_db_created, NewName) : getString(R.string.mess_rt_created, NewName)));	 
				  }
			  }
		  }

		  if (resultCode == 10){		// save as
			  if (data.hasExtra("SelFile")) {
				  String File1 = data.getExtras().getString("SelFile");
				  if (File1.equals(XmlPullParsing.CurrentRoute)){
					  AfterSave = AFTER_SAVE_SAVEAS;
					  FileToOpen =  File1;   	
					  if (Settings.IsDemo)
						  bShowDemoOnOpenRoute=true;
					  SaveCurrentRoute(true, true);
				  }
			  }
		  }else if(resultCode == 99){  // auth
				if (data.hasExtra("AuthRet")) {
					String AuthRet = data.getExtras().getString("AuthRet");
					AuthRet = AuthRet.toUpperCase();
					String AuthID=getDeviceID();
					String AuthMessage = getString(R.string.demomode);
					if (AuthRet.contentEquals(AuthID)) {
						AuthMessage = getString(R.string.authdone);
						Settings.IsDemo = false;
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("Auth", AuthRet);
						edit.commit();
					}else{
						setTitle("DotWalker");		
					} 
					Common.toastMessage(AuthMessage);
				}
				sendRequest_Ver();
			}else{
		  
				if (resultCode == 27){ 
					if (data.hasExtra("Sel")) {
						int Sel = data.getExtras().getInt("Sel");	
					  	ShowHelpSource(Sel);
					}
				 }	
				if (resultCode == 1027){ 		// test existice bodu pro lookaround
					if (data.hasExtra("Sel")) {
						int Sel = data.getExtras().getInt("Sel");	
						if (Sel == -1)
							SetCompassMode(4);
						else{
							LookAroundPoint = data.getExtras().getInt("Sel");
							CurrentTarget = LookAroundPoint;
							TargetMode = CurrentTarget;
							String PointTitle="";
							try{
								PointTitle = XmlPullParsing.GetPointTitle(CurrentTarget);
							}catch(Exception ex){}
							
							// tts reporting
							if(bGPS_OK || isNetLocation){
								CheckPosition();
								say(getString(R.string.main_selected) + " " + PointTitle + ", " +  Common.GetDistanceInfo(CurrentDistance,	true, false));
							}else
								say(getString(R.string.main_selected) + " " + PointTitle);
							
							
							RouteText.setText(strRouteInfo+ " " + getString(R.string.main_point)+" "+ Integer.toString(CurrentTarget+1) );
							PointText.setText(PointTitle);
						}
					}
				 }
				if (resultCode == 28){ 
					if (data.hasExtra("Sel")) {
						int SelCom = data.getExtras().getInt("Sel");	
					  	switch(SelCom){
					  		case 7: 
					  			DeleteTile(false);
					  			break;
					  		case 8: 
					  			DeleteTile(true);
					  			break;
					  		case 1: 
					  		  	ShowPointOnMap();
					  			break;
					  		case 2: 
					  			ShowRouteOnMap();
					  			break;
					  		case 3:
					  			XmlPullParsing.currentLat = currentLat;
								XmlPullParsing.currentLng = currentLng;
							  Intent LaunchIntent = new Intent(this, OpenStreetActivity.class);
							  startActivityForResult(LaunchIntent, 0);	
					  			break;
					  		case 4: 
					  			Intent intent_TargetSingle = new Intent(this, SelectPointActivity.class);
					  			intent_TargetSingle.putExtra("Mode", 19);
					  			startActivityForResult(intent_TargetSingle, REQUEST_CODE);
					  			break;
					  		case 100:	// TileMap Aktualizace TileMap
					  			if(currentLat != 0){
					  				Settings.RouteBeforeTile = RouteName;
					  				Settings.IsDatabaseBeforeTile = IsDatabase;
					  				CloseRoute(false);
					  				UpdateTile();
					  				Settings.LoadDataSet(5);
					  			}else
					  				Common.toastMessage(getString(R.string.app_no_location));
					  			break;
					  		case 101:	// sanity pro tiles
					  			if(Settings.RouteBeforeTile.length() > 0 && !Settings.RouteBeforeTile.contains("_map_tiles")){
					  				FileToOpen = Settings.RouteBeforeTile;
					  				IsDatabase = Settings.IsDatabaseBeforeTile;
					  				ActionOnTimer = 6;
					  			}else{
					  				CloseRoute(false);	// fix na vymazane tiles
					  			}
					  			break;
					  	}
					}
				 }else{	
					 if (resultCode == 1028 && data.hasExtra("Sel")) {
						 if (data.getExtras().getInt("Sel") > -1) {	// je dost bodu k hledani
							 DataService SeekDataTask = new DataService("seek", onResponseListener);
							 SeekDataTask.execute();
						 }
					 }	
					 
					 if (resultCode == 1029 && data.hasExtra("Sel")) {
						 if (data.getExtras().getInt("Sel") > -1) {	// je dost bodu k hledani
							 Settings.MapTiles = false; // close TileMaps on open
							 bOnSearchPointFromTiles = true;
							 int Sel = data.getExtras().getInt("Sel");	
							 int PtIndex = XmlPullParsing.POI_Points.get(Sel).Index;
							 String Data = XmlPullParsing.POI_Points.get(Sel).Data; 
							 Data = "_map_tiles/" + Data;
							 File TileRouteFile = new File (Environment.getExternalStorageDirectory().getAbsolutePath()+ "/DotWalker/" + Data);
							 if (TileRouteFile.exists()){
				  					PointInTile = PtIndex;
				  					FileToOpen = Data;
				  					ActionOnTimer = 6;
				  				}
						 }
					 }	 
					if (resultCode == 26){ 
						ShowDemoDialog();	
					}	
					if (resultCode == 23){ 
						if (data.hasExtra("Sel")) {
							strModeInfo = getString(R.string.main_nearest);
							head_hist[3] = 0.0;
							head_hist[2] = 0.0;
							head_hist[1] = 0.0;
							head_hist[0] = 0.0;
							int ModeOpt= data.getExtras().getInt("Sel");

							Settings.LookWedge=Common.NearViewVal[ModeOpt];
							Settings.SaveDataSetValue(25, Settings.LookWedge);
							
							if (Settings.LookWedge > 0){
								strModeInfo +=  " " + Common.NearViewLabel(Settings.LookWedge);
								Button_NearestMode.setContentDescription( getString(R.string.main_button_nearest) + " " + Common.NearViewLabel(Settings.LookWedge) + " " + getString(R.string.compassedit_view));	
							}else{
								Button_NearestMode.setContentDescription( getString(R.string.main_button_nearest));	
							}
							
							if(bGPS_OK || isNetLocation){
								if (Settings.LookWedge > 0)
									LookAroundPoint = 1;
								CheckPosition();
								if (CurrentTarget > -1){
									say(XmlPullParsing.GetPointTitle(CurrentTarget) + ", "
									+  Common.GetDistanceInfo(CurrentDistance,	true, false));
								}
							}
							
							RouteText.setText(strRouteInfo+ "-" + strModeInfo);
						}		
					}
					if (resultCode == 22){ 
						Log.e("RET.RT", "XXXXXXXXX");
						if (data.hasExtra("Sel"))
							SetRouteModeOption(data.getExtras().getInt("Sel"));
					}
					if (resultCode == 14){ 
						if (data.hasExtra("Sel")) {
							Intent intent_TargetSingle = new Intent(this, SelectPointActivity.class);
							intent_TargetSingle.putExtra("Mode", 1);
							intent_TargetSingle.putExtra("Sel", CurrentTarget);
				 			startActivityForResult(intent_TargetSingle, REQUEST_CODE);
						}
					}
					if (resultCode == 15){ 
						if (Settings.IsDemo) {
							ShowDemoDialog();
							return;
						}
						if (data.hasExtra("Sel")) {
					 		Intent intent_TargetSingle = new Intent(this, SelectPointActivity.class);
							intent_TargetSingle.putExtra("Mode", 4);
							intent_TargetSingle.putExtra("Sel", CurrentTarget);
						 	startActivityForResult(intent_TargetSingle, REQUEST_CODE);
						}	
					}
					if (resultCode == 16){ 
						XmlPullParsing.UpdateLayers();
						strRouteInfo = XmlPullParsing.CurrentRoute +  "("+String.valueOf(XmlPullParsing.WatchedPointsSize) + ")";
						RouteText.setText(strRouteInfo+ "-" + strModeInfo);
						Common.toastMessage(getString(R.string.main_selected)+ " " + Integer.toString(XmlPullParsing.WatchedPointsSize));		
					}
					if ((resultCode == 17) || (resultCode == 70)){ 	
						if (data.hasExtra("NavigFile")) {
							Settings.MapTiles = false;
							String NavFile= data.getExtras().getString("NavigFile");
														
							if (NavFile.length() == 0){
								// konec s updatem
								strRouteInfo = XmlPullParsing.CurrentRoute +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
								RouteText.setText(strRouteInfo+ "-" + strModeInfo);
								String Mess = getString(R.string.app_pointsadded);
								Common.toastMessage(Mess.replace("%1", String.valueOf(CurrentPointCount-XmlPullParsing.GetSize())));
								return;
							}else if (NavFile.equals("update")){
								strRouteInfo = XmlPullParsing.CurrentRoute +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
								 bOnRoute = false; // asi nebude treba
								 TimerCallCnt = 5; 
								 ActionOnTimer = 12;
								 return;
							}else{
								if (resultCode == 70) // test osm dat
									IsDatabase = 1;
								if (resultCode == 17){ // test googl dat
									Settings.RouteRecalc = true;
									IsDatabase = 0;
								}
								FileToOpen = NavFile;
			 					AfterSave = AFTER_SAVE_OPEN;
								SaveCurrentRoute(true, true);
							}
						}
					}
					if (resultCode == 71){	// open osm xml from filebrowser
						if (data.hasExtra("OSMFile")) {
							Settings.MapTiles = false;
							String OsmFile = data.getExtras().getString("OSMFile");
		 					if (OsmFile.length() == 0){
								// konec s updatem
								strRouteInfo = XmlPullParsing.CurrentRoute +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
								RouteText.setText(strRouteInfo+ "-" + strModeInfo);
								String Mess = getString(R.string.app_pointsadded);
								Common.toastMessage(Mess.replace("%1", String.valueOf(CurrentPointCount-XmlPullParsing.GetSize())));
							}else{
								IsDatabase = 1;
								FileToOpen = OsmFile;
								AfterSave = AFTER_SAVE_OPEN;
								XmlPullParsing.Dirty = false;
		 						SaveCurrentRoute(false, true);	// dat pozor na falesne volani data
							}
						}
					}
					
					if (resultCode == 20){ 			// navrat po nastaveni
						if (data.hasExtra("Sel")) {
							Settings.OnSettingsDone(TargetMode, bOnRoute);
							ApplyPreferences();
						}
					}
					if (resultCode == 21 &&  SwipeSel==6){ 		// reset kolecka ve swpie
						PointText.setText(GetCounters());
					}
					if (resultCode == 80){			// navrat z watch mode edit
						if (data.hasExtra("Sel")) {
							SetCompassMode(data.getExtras().getInt("Sel"));
						}
					}
					if (resultCode == 30){			// navrat z geocube slozky
						
						Toast.makeText(getApplicationContext(), "Bod z mapy"+ ".entry" , Toast.LENGTH_LONG).show();
						if (data.hasExtra("GX")) {
							double  mGX= data.getExtras().getDouble("GX");
							double mGY= data.getExtras().getDouble("GY");
								
							Toast.makeText(getApplicationContext(), "Bod z mapy"+ " " +nf.format(mGX) + " " + nf.format(mGY), Toast.LENGTH_LONG).show();	
						}
					}else if ((resultCode == 50) || XmlPullParsing.RefreshRoutes){ 	// update z cteni dat nebo rebuild aktualni trasy	
						Log.e("RefreshRoutes(50) ", " route");	
						
						XmlPullParsing.RefreshRoutes = false;
						
						if (bOnRoute && (XmlPullParsing.GetSize() > 0)  && !XmlPullParsing.Busy){
							SavedTarget = -1;
							TargetMode = -1;
							CurrentTarget = 0;	
						}
						
						RouteName = XmlPullParsing.CurrentRoute;
						
						if ("".equals(RouteName) && (XmlPullParsing.GetSize() > 0 ))
							XmlPullParsing.EmptyData = true;
						
						strRouteInfo = RouteName  +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
						RouteText.setText(strRouteInfo+ "-" + strModeInfo);
						PointText.setText("");
						
						if (resultCode == 50)
							if (!XmlPullParsing.EmptyData && data.hasExtra("SaveData")){
								SaveCurrentRoute(false, true);
							}
					}else{
						if (resultCode == 6 || resultCode == 9){ 
							
							if (data.hasExtra("Sel")) {
								int SelPoint = data.getExtras().getInt("Sel");	
								if (SelPoint > -1){
									if (Settings.MapTiles){
										Settings.MapTiles = false; // close TileMaps on compass
										XmlPullParsing.IsDatabase = true;
										Settings.GetCurrentSet(-1);	// reload actual layer 
										ApplyPreferences();
										Common.toastMessage(getString(R.string.map_tiles) + " " + getString(R.string.setting_off));	 
									}
									bOnRoute = false;
									if (data.hasExtra("RouteDest"))
										bOnRoute = data.getExtras().getBoolean("RouteDest");
									SetTargetPoint(SelPoint);
								}
							}else
								bOnRoute = false;	// pro kompas i ve swipe, kdyz se klikne na zpet 
							
							if (data.hasExtra("Update")){	// update sidebaru
								if (data.getExtras().getBoolean("Update")){
									strRouteInfo = RouteName  +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
									RouteText.setText(strRouteInfo+ "-" + strModeInfo);
								}	
							}	
							
						}else if (resultCode == 7){ 	// ze swipu
							if (data.hasExtra("Sel")) {
								int SelCom = data.getExtras().getInt("Sel");
								switch(SelCom){
									case 2: 
										DispatchCommand(11);	// notes
							 			break;
									case 3: 	// record
										String SoundFileName = XmlPullParsing.GetRecord(CurrentTarget);
								    	if (SoundFileName.length() > 0){
												Intent LaunchIntent = new Intent(this, TextInfo.class);
												LaunchIntent.putExtra("Data",  Common.GetAudioPath()+"/"+SoundFileName+".3gp");
												LaunchIntent.putExtra("Type", 12);	// audio/record
												LaunchIntent.putExtra("Title", getString(R.string.openroute_record));
												startActivity(LaunchIntent);
										}	
							 			break;
									case 4: 
										if (bOnRoute)	// point, route
											ShowRouteOnMap();
										else
											ShowPointOnMap();
										break;
									case 5: 	// set current
										Intent intent_RunSet = new Intent(this, SelectPointActivity.class);
										intent_RunSet.putExtra("Mode", 33);
										startActivityForResult(intent_RunSet, REQUEST_CODE);	// nastavi setcurrent v seznamu
							 			break;
									case 6: 
										String MediaFileName = XmlPullParsing.DataPath + "/" + XmlPullParsing.Point_Media.get(CurrentTarget).toString();
										OpenMedia(MediaFileName);
										
							 			break;
									case 7: 
										RouteText.setText("commm "+ Integer.toString(CurrentTarget));
							 			break;
									case 8: 
										Intent intent1 = new Intent(this, CompassActivity.class);
										intent1.putExtra("Point_Name", XmlPullParsing.GetPointTitle(CurrentTarget));
										intent1.putExtra("DataFile", ""); 
										intent1.putExtra("Point_Index", CurrentTarget);
										startActivityForResult(intent1, REQUEST_CODE);
							 			break;
									case 9: 
										DispatchCommand(13);	//area 
							 			break;
									case 10: 		// send sms o pozici
							 			
							 			Dialog dialog = new Dialog(this);
										dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										dialog.setContentView(R.layout.dialog_yes_no);
										TextView text = (TextView) dialog.findViewById(R.id.text);
										text.setTextSize(Settings.TextSize);
										text.setText(getString(R.string.main_query_sendSMS));
										Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
										dialogButton.setTextSize(Settings.TextSize);
												 
										dialogButton.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												dialog.dismiss();
												sendSMS();
											}
										});
										Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
										dialogButton1.setTextSize(Settings.TextSize);
												 
										dialogButton1.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
										dialog.show();
								
							 			break;	
									case 11: 		// watc mode 
										Settings.WatchMessage = "";
										RequestPeerLocation();								
										break;
								}
							}	
						} else if (resultCode == 12){ 
							SaveCurrentRoute(false, true);
						}else if (resultCode == 13){ 	// update sidebaru
							if (data.hasExtra("Sel")) {
								int SelCount= data.getExtras().getInt("Sel");
								Common.toastMessage(getString(R.string.main_selected)+ " " + Integer.toString(SelCount));
								strRouteInfo = RouteName  +  "("+String.valueOf(SelCount) + ")";
								RouteText.setText(strRouteInfo+ "-" + strModeInfo);
							}else{
								strRouteInfo = RouteName  +  "("+String.valueOf(XmlPullParsing.GetSize()) + ")";
								RouteText.setText(strRouteInfo+ "-" + strModeInfo);
							}
						}else
							ApplyPreferences();
					}
				}
			}
		}
	
}
