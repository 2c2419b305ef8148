package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cz.vallenix.dotwalkerpro.R;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
	private TextView PointText;	
	private double currentLat=0, currentLng=0;
	int REQUEST_CODE=1;
	private String RouteName="";
	private int CurrentTarget=-1, TargetMode=-1;
	private int SayApproach=0;
	private boolean bGPS_OK=false;
	private boolean bOnRoute=false;
	private boolean bFollowUp=true;
	private boolean bCompassMode=false;
	private ViewFlipper Flipper;
	private String FileToOpen="";
	private int IsDatabase=0;
	private int RouteDestination=0;
	private int RouteModeTarget=0;
	private int RouteModeDirection=0;
	private int ActionOnTimer=0;
	private double ShareLat=0,ShareLng=0;
	private boolean bACESource = false;
	private String IMEI="";
	private String AddressToLoc="";
	private int GeoCoderResTask=0; //3-loc new point
	private boolean bRecalcNavig=false;
	private boolean isNetLocation=false;	
	private String MessageOnDataLoad="";
	private int soundID_dir3; 
	private EditText text;
		
	private String CleanVoicePar( String InpRec )
	{
		String RetStr=InpRec;
		boolean VoiceParOK=false;
		String[] separated = InpRec.split(" ");
		if( separated.length>0 )
		{						
			for( String Par : separated )
			{				
				if( Par.length()>2 )
				{
					VoiceParOK=true;
					break;
				}
			}						
		}
		else
		{			
			if( InpRec.length()>1 ) 
			{
				VoiceParOK=true;
			}
		}
		if( !VoiceParOK ) 
		{
			RetStr="";
		}
		return RetStr;
	}//CleanVoicePar
	//------------------------------------------------------------------------
	private int FindPointByName( String SearchStr )
	{
		int RetVal=-1;
		String s=SearchStr.trim();
		//-----------
		for ( int j=0; j<XmlPullParsing.GetSize(); j++) 
		{
			if( XmlPullParsing.GetEnabled(j)>1 )
			{
				String PointTitle=XmlPullParsing.GetPointTitle(j).toLowerCase();
				if( PointTitle.equals(s) )				
				{
					RetVal=j;
					break;
				}			
			}
		}//for
		//-----------
		if( RetVal==-1 )
		{
			String[] separated = s.split(" ");
			int WordLen=0;
			for( String Par : separated )
			{				
				if( Par.length()>1 )
				{
					if( Par.length()>WordLen ) 
					{
						s=Par;
						WordLen=Par.length();
					}
				}
			}			
			for ( int j=0; j<XmlPullParsing.GetSize(); j++) 
			{
				if( XmlPullParsing.GetEnabled(j)>1 ) 
				{
					String PointTitle=XmlPullParsing.GetPointTitle(j).toLowerCase();
					if( PointTitle.contains(s) )				
					{
						RetVal=j;
						break;
					}			
				}
			}//for
		}
		return RetVal;
	}//FindPointByName	
	//-----------------------------------------------------------------------
	private int OpenRouteByName( String SearchStr, boolean AsDb )
	{		
		String FoundRouteName="";
		String s=SearchStr.toLowerCase();		
		File f;
		try
		{
			if( AsDb ) f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker/_database/" );
			else f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DotWalker");
			File[] files = f.listFiles();
			for (File inFile : files) 
			{
				if (inFile.isDirectory()) 
				{
					String RouteName=inFile.getName().toLowerCase();
					if( RouteName.equals(s) ) 					
					{
						FoundRouteName=inFile.getName();
						break;
					}
				}
			}//for			
			if( FoundRouteName.length()==0 ) // Find by part
			{
				String[] separated = s.split(" ");
				int WordLen=0;
				for( String Par : separated )
				{				
					if( Par.length()>1 )
					{
						if( Par.length()>WordLen ) 
						{
							s=Par;
							WordLen=Par.length();
						}
					}
				}
				if( s.length()<3 ) return 0;
				for (File inFile : files) 
				{
					if (inFile.isDirectory()) 
					{
						String RouteName=inFile.getName().toLowerCase();
						if( RouteName.contains(s) ) 					
						{
							FoundRouteName=inFile.getName();
							break;
						}
					}//if
				}//for
			}//if
		}
		catch( Exception e )
		{
			return 0;
		}		
		
		if( FoundRouteName.length()>0 )
		{
			FileToOpen=FoundRouteName;
			IsDatabase=0;
			if( AsDb ) IsDatabase=1;
			ActionOnTimer=6;
			if( IsDatabase==1 ) MessageOnDataLoad=getString(R.string.mess_db_opened,FileToOpen);
			else MessageOnDataLoad=getString(R.string.mess_rt_opened,FileToOpen);
			return 1;
		}
		return 0;
	}//OpenRouteByName
	//-----------------------------------------------------------------------
	private void PublishLocation()
	{			
		if( ShareLat==currentLat && ShareLng==currentLng )
		{
			String Name="";
			try
			{
				Name=URLEncoder.encode( Settings.LoginName, "UTF-8");
			} 
			catch (IOException e)
			{	
			}
			String url=Settings.ShareURL+"inbox.php?u="+Name+"&p="+Settings.LoginPassword;					
			CloudService CloudTask = new CloudService(this,"loc", "", onCloudResponseListener );		
			CloudTask.execute(new String[] { url , "200" });
		}
		else
		{
			ShareLat=currentLat;
			ShareLng=currentLng;	
			String Name="";
			try
			{
				Name=URLEncoder.encode( Settings.LoginName, "UTF-8");
			} 
			catch (IOException e)
			{	
			}
			Date date = new Date();				
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");			
			StringBuilder now = new StringBuilder(formatter.format(date.getTime()));
			String en_time="";
			try
			{
				en_time=URLEncoder.encode( now.toString(), "UTF-8");
			} 
			catch (IOException e)
			{	
			}
			
			String url=Settings.ShareURL+"updateloc.php?u="+Name+"&p="+Settings.LoginPassword+"&loc="+String.valueOf(ShareLat)+","+String.valueOf(ShareLng)+"&t="+en_time;							
			CloudService CloudTask = new CloudService(this,"loc", "", onCloudResponseListener );			
			CloudTask.execute(new String[] { url , "200" });
		}
	}//PublishLocation
	//-----------------------------------------------------------------------
	private void RequestPeerAddress()
	{		
		int WatchedIndex=-1;
		for( int i=0; i<XmlPullParsing.Peer_Name.size(); i++) 
		{
			if( XmlPullParsing.Peer_Name.get(i).contentEquals(Settings.WatchPeerName) )
			{
				Log.e("found... ",XmlPullParsing.Peer_Name.get(i));
				WatchedIndex=i;
				break;
			}
		}
		if( WatchedIndex==-1 )
		{
			Common.toastMessage( Settings.WatchPeerName+" "+getString(R.string.app_searchend) );
		}
		else
		{
			if( isNetworkAvailable() )
			{
				if( (XmlPullParsing.Peer_Lat.get(WatchedIndex).floatValue()==0) || (XmlPullParsing.Peer_Lng.get(WatchedIndex).floatValue()==0) )
				{
					say( getString(R.string.app_no_location) );
				}
				else
				{
					Settings.PeerLat=XmlPullParsing.Peer_Lat.get(WatchedIndex).floatValue();
					Settings.PeerLng=XmlPullParsing.Peer_Lng.get(WatchedIndex).floatValue();					
					String url="http://maps.google.com/maps/api/geocode/json?latlng="+Double.toString( XmlPullParsing.Peer_Lat.get(WatchedIndex).floatValue())+","+Double.toString( XmlPullParsing.Peer_Lng.get(WatchedIndex).floatValue())+"&sensor=true";
					CloudService CloudTask = new CloudService(this,"peer_address", "", onCloudResponseListener );
					CloudTask.execute(new String[] { url , "200" });					
				}//if								
			}
			else
			{
				Common.toastMessage( getString(R.string.app_connectionerr) );
			}
		}//if		
	}//RequestPeerAddress
	//-----------------------------------------------------------------------
	private void RequestPeerLocation()
	{
		if( isNetworkAvailable() )
		{
			String Name="";
			try
			{
				Name=URLEncoder.encode( Settings.LoginName, "UTF-8");
			} 
			catch (IOException e)
			{	
			}
			String url=Settings.ShareURL+"requestloc.php?u="+Name+"&p="+Settings.LoginPassword;
			// the password is left out of the log
			Log.e("url",Settings.ShareURL+"requestloc.php?u="+Name);
			CloudService CloudTask = new CloudService(this,"peer", "", onCloudResponseListener );
			CloudTask.execute(new String[] { url , "200" });	
		}
		else
		{
			Common.toastMessage( getString(R.string.app_connectionerr) );			
		}
	}//RequestPeerLocation
	//-----------------------------------------------------------------------	
	private void MessageSync( String Info )
	{			
		PointText.setText(Info);					
		SayWithWait(Info);
	}//MessageSync
	//--------------------------------------------------------------	
	private String EncodeID( String id )
	{		
		int ValArr[]= new int[10];
		for( int i=0;i<id.length();i++ )
		{			
			int iCell=id.charAt(i);
			int CellVal;
			if( (iCell>47) && (iCell<58) )
			{
				CellVal=Integer.valueOf( id.substring(i,i+1) );
			}
			else
			{
				String sUnit=Integer.toString( iCell );
				CellVal=Integer.valueOf( sUnit.substring( sUnit.length()-1,sUnit.length()) );
			}
			ValArr[CellVal]++;			
			if( ValArr[CellVal]>9 ) ValArr[CellVal]=0;
		}//for
		for( int i=0;i<10;i++ )
		{
			if( ValArr[i]==0 ) ValArr[i]=i; //filling empty parts
		}
		int s1=ValArr[1]+ValArr[3]+ValArr[5];
		if( s1>10 ) 
		{
			s1=s1-10;
		}
		String sHash=Integer.toString(s1);
		int s2=ValArr[4]+ValArr[6]+ValArr[8];
		if( s2>10 )
		{
			s2=s2-10;
		}
		sHash=sHash+Integer.toString(s2);
		sHash=Integer.toString(ValArr[0])+sHash+Integer.toString(ValArr[1]);
		sHash=Integer.toString( ValArr[9] )+sHash;
		Log.e("sHash", sHash );		
		String crypto = Base64.encodeToString( sHash.getBytes(), Base64.DEFAULT ).replace("=","").replace("\n", "");
		crypto=crypto.toUpperCase(Locale.ENGLISH);
		Log.e( id, crypto );
		return crypto;
	}//EncodeID	
	//-----------------------------------------------------------------------	
	String getDeviceID()
 	{
		final TelephonyManager telManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String id = telManager.getDeviceId();

		if ( id == null )
		{
			id = "not available";
			//try AndroidID
			String DevID=android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
			if( DevID.length()>0 )
			{
				IMEI=DevID;
				id=EncodeID( DevID );
			}
		}//if
		else
		{
			int phoneType = telManager.getPhoneType();
			switch ( phoneType )
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					IMEI=id;
					id=EncodeID( id );
					break;
	            case TelephonyManager.PHONE_TYPE_GSM:
					IMEI=id;
					id=EncodeID( id );
					break;
	            case TelephonyManager.PHONE_TYPE_CDMA:
					IMEI=id;
					id=EncodeID( id );
					break;
	            default:
					Common.toastMessage("Unknown ID type:"+id );
					id="UNKNOWN: ID="+id;
	            	break;
	         }//switch
		 }//if

		return id;
	}//getDeviceID;
//------------------------------------------------------------------------------------------------------
// VERSION UPDATE	
//------------------------------------------------------------------------------------------------------
	private void sendRequest_Ver()
	{	
		if( bACESource )
		{
			if (isNetworkAvailable()) 
			{
				UpdateService WebTask = new UpdateService(this,"checkver",Common.AppVer,onUpdateServiceResponseListener);
				String url="http://www.updates.example/oko1/android/dw.txt";
				WebTask.execute(new String[] {url,"200"});
			}
		}	
	}//sendRequest_Ver
	//-----------------------------------------------------------------------
	private void sendRequest_Download()
	{
		File file=new File( Environment.getExternalStorageDirectory()+"/Download/dw.zip" );
		if( file.exists() )
		{
			try
			{
				file.delete();
			}
			catch( Exception e )
			{
			}
		}//if
		file=new File( Environment.getExternalStorageDirectory()+"/Download/dw.apk" );
		if( file.exists() )
		{
			try
			{
				file.delete();
			}
			catch( Exception e )
			{
			}
		}//if
		if (isNetworkAvailable()) 
		{
			String DataPath = Environment.getExternalStorageDirectory()+"/Download/";			
			try
			{
				File myNewFolder = new File(DataPath);
				myNewFolder.mkdir();
			}
			catch( Exception e )
			{
				
			}
			
			UpdateService WebTask = new UpdateService(this,"download",getString(R.string.main_webrequest),onUpdateServiceResponseListener);
			WebTask.execute(new String[] {"http://www.updates.example/oko1/android/dw.txt","200"});
		}	
	}//sendRequest_Download
	//-----------------------------------------------------------------------
	private void sendRequest_Unzip()
	{
		if (isNetworkAvailable()) 
		{
			UpdateService WebTask = new UpdateService(this,"unzip",getString(R.string.main_webrequest),onUpdateServiceResponseListener);
			WebTask.execute(new String[] {"http://www.updates.example/oko1/android/dw.txt","200"});
		}
	}//sendRequest_Unzip
	//-----------------------------------------------------------------------
	private void NewVersionAsk()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_yes_no);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setTextSize(Settings.TextSize);
		text.setText("Byla vydána nová verze, chcete aktualizovat?");
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonYes);
		dialogButton.setTextSize(Settings.TextSize);
		// if button is clicked, close the custom dialog and download the update
		dialogButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				sendRequest_Download();
			}//onClick
		});
		Button dialogButton1 = (Button) dialog.findViewById(R.id.dialogButtonNo);
		dialogButton1.setTextSize(Settings.TextSize);
		// if button is clicked, close the custom dialog
		dialogButton1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}//onClick
		});		
		dialog.show();
	}//NewVersionAsk
	//------------------------------------------------------------------------------------------------	
	private void CloseCompass( boolean ShowToast )
	{		
		if( ShowToast )
		{
			String CurrentMode="";
			if( bOnRoute )
			{
				CurrentMode=getString( R.string.main_modeselected )+" "+getString(R.string.app_mode_route);
			}
			else
			{			
				if( TargetMode==-1 )
				{				
					CurrentMode=getString( R.string.main_modeselected )+" "+getString(R.string.main_nearest);
				}
				else 
				{
					String pTitle = "";
					try{
						if( (CurrentTarget>=0) && ( CurrentTarget<XmlPullParsing.GetSize() )) pTitle = XmlPullParsing.GetPointTitle( CurrentTarget );
					}
					catch( Exception e )
					{
					
					}
					CurrentMode=getString( R.string.main_selected )+" "+pTitle;
				}
			}//if		
			Common.toastMessage(CurrentMode);
		}//if
		bCompassMode=false;
		this.setTitle( getString(org.talvitia.openal.R.string.app_name) );
		Flipper.showPrevious();
		SayApproach=0;
		bFollowUp=true;
	}//CloseCompass
	//-----------------------------------------------------------------------
	private void OpenRouteMenu( int Mode )
	{
		Intent intent = new Intent(this,OpenRouteActivity.class);
		intent.putExtra("lat", currentLat );	
		intent.putExtra("lng", currentLng );
		intent.putExtra("Mode", Mode );
		startActivityForResult(intent, REQUEST_CODE);		
	}
	//-----------------------------------------------------------------------
	private void OpenPointEdit( int SelPoint )
	{	
		Intent intent = new Intent( this, PointEditActivity.class );
		intent.putExtra("Point_Lat", currentLat );
		intent.putExtra("Point_Lng", currentLng );
		intent.putExtra("Point_Index", SelPoint );
		int InsIndex=-1;
		if( bOnRoute )
		{
			InsIndex=RouteModeTarget;
			if( RouteModeDirection==-1 ) InsIndex++;
			if( InsIndex>XmlPullParsing.GetSize() ) InsIndex=XmlPullParsing.GetSize();
		}
		intent.putExtra("InsIndex", InsIndex );
		startActivityForResult( intent, REQUEST_CODE );
		bFollowUp=false;
	}//OpenPointEdit
	//-----------------------------------------------------------------------------------------------------------------
	//NavigateTo with address
	private void NavigateToAddress_Init( String AddressName, int Mode )
	{		
		String ComAddress="";
		Settings.RouteType = Mode;
		ComAddress=AddressName;
		if( ComAddress.length()==0 )
		{
			String sMess2Say=getString(R.string.main_addressunavailable);			
			SayWithWait( sMess2Say );
		}
		else
		{
			if( currentLat==0 )
			{
				String sMess2Say=getString(R.string.app_no_location);
				SayWithWait( sMess2Say );
			}
			else
			{			
				PointText.setText( ComAddress );
				SayWithWait( ComAddress );				
				NavigateTo( ComAddress, 0D, 0D, Mode, "", AddressName );				
			}//if
		}//if
	}//NavigateToAddress_Init
	//-------------------------------------------------------------------------------------------------
	private void NewPointFromAddress_Init( String AddressName )
	{
		String ComAddress="";
		ComAddress=AddressName;
		if( ComAddress.length()==0 )
		{
			String sMess2Say=getString(R.string.main_addressunavailable);			
			SayWithWait( sMess2Say );
		}
		else
		{
			String sMess2Say=getString(R.string.editpoint_newpoint)+": "+ComAddress;
			Common.toastMessage( sMess2Say );
			AddressToLoc=AddressName;
			GeoCoderResTask=3;
			new GeocoderTask().execute( new Void[] { null } );			
		}//if
	}//NewPointFromAddress_Init
	//-----------------------------------------------------------------------------------------------------------------
	//Navigate TO
	private void NavigateToPointByVoice_Init( String PointName, int Mode )
	{
		Settings.RouteType = Mode;		
		if( PointName.length()==0 ) //navigate to destination, from xml
		{
			if( (XmlPullParsing.GetSize()==0) || (( !bGPS_OK )&&(!isNetLocation)) || (currentLat==0) || (CurrentTarget<=-1) )
			{
				String sMess2Say=getString(R.string.unavailable);
				SayWithWait( sMess2Say );
			}
			else
			{
				NavigateTo( "", XmlPullParsing.GetLat(CurrentTarget),XmlPullParsing.GetLng(CurrentTarget), Mode, "", XmlPullParsing.GetPointTitle(CurrentTarget));
			}
		}//if
		else
		{
			PointText.setText( PointName );
			if( XmlPullParsing.GetSize()>0 )
			{
				int Found=FindPointByName(PointName );
				if( Found>=0 ) // ok			
				{					
					NavigateTo( "", XmlPullParsing.GetLat(Found),XmlPullParsing.GetLng(Found), Mode, "", XmlPullParsing.GetPointTitle(Found));
				}
				else
				{
					String sMess2Say=PointName+" "+getString(R.string.app_searchend);					
					PointText.setText( sMess2Say );
					SayWithWait( sMess2Say );	
				}//if
			}//if size>0
		}//if length
	}//NavigateToPointByVoice_Init
	//-------------------------------------------------------------------------------------------------------
	private void NavigateTo( String DestAddress, double DestLat, double DestLng, int Mode, String Message, String PointName )
	{
		if( !isNetworkAvailable() )
		{
			if( bRecalcNavig )
			{
				PlaySound( soundID_dir3 );
			}
			else
			{
				Common.toastMessage( getString(R.string.app_connectionerr) );
			}
			bFollowUp=true;
			bRecalcNavig=false;
		}
		else
		{
			if( (currentLat==0)&&(currentLng==0) )
			{
				Common.toastMessage( getString(R.string.app_no_location) );
				bFollowUp=true;
				bRecalcNavig=false;
			}
			else
			{								
				String NextName="navig";
				if( PointName.length()>0 ) NextName=PointName;
				String url=Common.CreateNavigURL(Mode, "", "", currentLat, currentLng, DestLat, DestLng, DestAddress, NextName );
				if( url.length()==0 )
				{
					Common.toastMessage( getString(R.string.router_enteraddress) );
					bFollowUp=true;
					bRecalcNavig=false;
				}
				else
				{
					if( DestAddress.length()>0 ) Common.sNavigDetails+=" "+DestAddress;					
					else Common.sNavigDetails+=" "+PointName;
					if( Message.length()==0 ) Message=getString(R.string.main_webrequest);			
					PointText.setText( Message );					
					SayWithWait( Message );
										
					Common.RouteType_Saved=Mode;
					MapService navTask = new MapService(this,"nav_nodialog", onNavResponseListener );
					navTask.execute(new String[] { url , "200" });
				}//if url
			}//if coordinates
		}//if network
		
	}//NavigateTo
	//-----------------------------------------------------------------------------------------------------------------	
	private void SetRouteModeOption( int ModeOpt )
	{
		switch( ModeOpt )
		{
			case 4:
				SelectRouteModeDestination(-1);
				break;			
			case 5:
				Intent intentPoints = new Intent( this, RouteListActivity.class );
				intentPoints.putExtra("Dest", RouteDestination );				
				intentPoints.putExtra("Dir", RouteModeDirection );			
				startActivityForResult(intentPoints, REQUEST_CODE);
				break;
			case 6:
				RecalculateRoute();				
				break;
			case 8: //show on map
				ShowRouteOnMap();		
				break;	
		}//switch
	}//SetRouteModeOption
}//class
