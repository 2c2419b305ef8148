package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import cz.vallenix.dotwalkerpro.R;
import java.text.DecimalFormat;
import java.text.NumberFormat;

@SuppressLint("NewApi") 
public class MainActivity extends Activity implements TextToSpeech.OnInitListener{
	/**
	 * At most one decimal, and a trailing zero is dropped: 12.0 gives "12", 12.34 gives "12.3".
	 */
	private static final NumberFormat nf_kmh = new DecimalFormat("###.#");
	private static String mFileName = "";
	
	private MyCompassView myCompassView;
    private TextView RouteText; 
	private int soundID; //on site sound
	private int soundID_dest; //destination  sound
	private int soundID_redirect; //onredirect sound
	private int soundID_dir0; //play file sound
	
	private double currentLat = 0;		//user location latitude
	private double currentLng = 0;		//user location longitude
	private double targetLat=0;			//point target latitude used for compass 
	private double targetLng=0;			//point target longitude used for compass
	private boolean mStartPlaying = true;
	

	private float CurrentSpeed = 0; //m/s
	private double CurrentDistance = 0;
	private int CurrentNearestPoint =-1; 
	private int CurrentTarget = -1;
	private int TargetMode = -1; //-1 means no point target is selected
	private String SayOnTimer="";
	private boolean bSayOnTimer=false;
	private String AddSpeechStr = "";
	private boolean bAddSpeech = false;
	private int AddPlay = 0; 
	private String strRouteInfo = "";
	private String strModeInfo = "";
	private boolean bOnRoute = false;
	private int SavedTarget = -1;
	private String strDbg="";
	private boolean bFollowUp = true;
	
	//On Site entry and leaving distances
	private double POINT_ENTRY_DIST = .01;
	private double POINT_LEAVING_DIST = .02;

	private int SwipeSel = 0;
	private boolean bCompassMode = false;
	private String strCurrentSpeed = "";
	private String sHeading = "";
	private String sIntersection = "";
	private String sPointIntersection = "";
	int DistIndex = -100;
	
    //when showing route we display heading at our distance from current route point ...
	private int RouteDestination = 0; //Destination Array index for this route
	private int RouteModeTarget = 0; 
	private int LeaveTarget = 0; //how many times for being away we are... to prevent too quick recalc for temp position change
	private double DistanceToTarget = 0;
	private double LastDistanceToTarget = 0;
	
	//whether we are riding up (pozitive) or down route (negative)
	private int RouteModeDirection = 0;
	
	private boolean bPlayAfterSay = false;
	
	private boolean bRecalcNavig = false;
	
	private long LastAproachAlertTime = 0;
	
	private String MessSep = ",\n";
	
	/**
	 * Sentinel larger than any real distance, so the first enabled point always wins the minimum
	 * search.
	 */
	double DIST_MAX = 10000000;
	
	private void CheckPosition( )
	{
        double  Distance = 0;
        double  Distance_Ref;
        int NearestPoint = 0;
        sIntersection="";
    	Distance_Ref = DIST_MAX ; //initial big distance
    	String sOnSite = "";
		strDbg = "";
		// m/s to km/h: 5 m/s * 3600 / 1000 = 18, shown as "18 km/h".
		strCurrentSpeed = nf_kmh.format( (CurrentSpeed*3600)/1000 ) + " km/h";
        
    	UpdateGPSIfo();
    	// When this returns true, nothing else is checked or displayed on this tick.
    	if(UpdateVoiceSpeakingStatus()==true) return;
        // Check if there is anything to check for direction and distance
    	if(XmlPullParsing.GetSize()==0) return;
    	if(TargetMode==-1) //heading and distance to nearest point 
    	{
    		// With a wedge set, PointsInWedge handles this tick alone.
    		if(Settings.LookWedge>0)
    		{
    			PointsInWedge(false);
    			return;
    		}
        	//find nearest point
    		for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) { 
    			// Only points with an enabled value of 2 or more take part.
    			if(XmlPullParsing.GetEnabled(i)<2) continue;
	      	   	Distance = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(i),(double)XmlPullParsing.GetLng(i));
	           	if(Distance<Distance_Ref){ 
	      	   		Distance_Ref = Distance; 
	      	   		NearestPoint = i;
	      	   		CurrentTarget = i;
	            } 
	        }
    		// Stays -1 only if no enabled point was ever found.
    		if(CurrentTarget==-1) return;
           
	        if(XmlPullParsing.GetSizeAllowed()>0)
	        {
	        	  //get heading to Dest
				sHeading = GetHeading(XmlPullParsing.GetLat(CurrentTarget),XmlPullParsing.GetLng(CurrentTarget));
				// Announce only the first time, or when the nearest point changed and we are still
				// outside its entry radius. Entering a neighbour's radius is left to the on-site
				// alert.
				if(SavedTarget==-1 || (SavedTarget!=CurrentTarget && Distance_Ref>1*POINT_ENTRY_DIST))
	        	{
	        		//new target...
	        		DistIndex = -100;
	        		RedirectEvent(CurrentTarget,Distance_Ref, sHeading,sIntersection);
					SavedTarget = CurrentTarget;
	        	}
	        }
	  }
      //target set and route nav
  	else
  	{
      			
  			boolean InitStep = false;
  			double DistLocToN = 0;
  			double DistLocToN1 = 0;
  			double DistLocToN_1 = 0;
  			double DistNtoN1 = 0;
  			double DistNtoN_1 = 0;
  			double DistLocToN2 = 0;
  			double DistN1toN2 = 0;
  			double AngleNtoN1 = 0;
  			double AngleNtoN_1 = 0;
  			double AngleN1toN2 = 0;
  			int N1 = 0,N_1 = 0,N2 = 0;
  			if(bOnRoute==true) //look at closest point and see where to go
  			{
  			  // RouteModeTarget -1 marks a freshly started route, so the "getting away" tracking
  			  // starts over.
  			  if(RouteModeTarget == -1)
  			  {
  				  InitStep = true;
  				  LastDistanceToTarget = DIST_MAX;
  				  LeaveTarget =0;
  			  }
  			  DistanceToTarget = DIST_MAX;
  			  for (int i = 0; i < XmlPullParsing.GetSizeAllowed(); i++) { 
			      	 if(XmlPullParsing.GetEnabled(i)<2) continue;
			      	 Distance = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(i),(double)XmlPullParsing.GetLng(i));
			      	 if(Distance<DistanceToTarget){ 
			      	 	DistanceToTarget = Distance; 
			      	 	RouteModeTarget = i;
			      	 }
			}
  			// Still -1 only when no point is enabled.
  			if(RouteModeTarget == -1) return;
  			// Route points are ordered by index. An index below RouteDestination means the
  			// destination lies at higher indices, so we step +1.
  			if(RouteModeTarget < RouteDestination) //going up the route
	  	  	{   
  				//always previous or next 
  				N1 = RouteModeTarget + 1; 
  				if(N1>XmlPullParsing.GetSizeAllowed()-1) return;
  				DistLocToN1 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1));
  		    	DistNtoN1 = calculateDistance((double)XmlPullParsing.GetLat(RouteModeTarget),(double)XmlPullParsing.GetLng(RouteModeTarget), (double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1));
  		    	DistLocToN = DistanceToTarget;
  				AngleNtoN1 = AngleAtSegment(DistLocToN,DistLocToN1,DistNtoN1);
  	    
  				//check if we are not passing by the road to end we need to do this 
  				N_1 = RouteModeTarget - 1; 
  				if(N_1>-1) 
  				{
  					DistLocToN_1 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N_1),(double)XmlPullParsing.GetLng(N_1));
  			    	DistNtoN_1 = calculateDistance((double)XmlPullParsing.GetLat(RouteModeTarget),(double)XmlPullParsing.GetLng(RouteModeTarget), (double)XmlPullParsing.GetLat(N_1),(double)XmlPullParsing.GetLng(N_1));
  			    	AngleNtoN_1 = AngleAtSegment(DistLocToN,DistLocToN_1,DistNtoN_1);
  				}
  	    		//check also if there is no other turn on the route into next N+1 point 
  				N2 = RouteModeTarget + 2;
  				if(N2<XmlPullParsing.GetSizeAllowed()-1)
  				{
  					DistLocToN2 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N2),(double)XmlPullParsing.GetLng(N2));
  		    		DistN1toN2 = calculateDistance((double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1), (double)XmlPullParsing.GetLat(N2),(double)XmlPullParsing.GetLng(N2));
  		    		AngleN1toN2 = AngleAtSegment(DistLocToN1,DistLocToN2,DistN1toN2);
  				}
  				//sometimes going to side (outside of wedge) we need unify that to none for comparisson. they are generally under 90 ...
  	    		if(AngleNtoN1<90) AngleNtoN1=0;
  			    if(AngleNtoN_1<90) AngleNtoN_1=0;
  			    if(AngleN1toN2<90) AngleN1toN2=0;   
  	    		//detect direction before or after we turn.... decide which line is closer to direction...
  	    		if(AngleNtoN1>AngleNtoN_1)
  	    		{
  	    			RouteModeTarget = N1;
  	    			DistanceToTarget = DistLocToN1;
  	    			//new check if we are not by accident already on next route if there is one
  	    			if(AngleN1toN2>AngleNtoN1)
  	    			{
  	    				RouteModeTarget = N2;
  	    				DistanceToTarget = DistLocToN2;
  	    			}
  	    		}
  	    		else
  	    		{
  	    			if(AngleN1toN2>AngleNtoN_1)
  	    			{
  	    				RouteModeTarget = N2;
  	    				DistanceToTarget = DistLocToN2;
  	    			}
  	    		}
	  		} 
	  		else if(RouteModeTarget > RouteDestination) //going down the route
	  		{
  				// Mirror of the upward case: the destination lies at lower indices.
  				N1 = RouteModeTarget - 1; 
  				if(N1<0) return;
  				DistLocToN1 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1));
  		    	DistNtoN1 = calculateDistance((double)XmlPullParsing.GetLat(RouteModeTarget),(double)XmlPullParsing.GetLng(RouteModeTarget), (double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1));
  		    	DistLocToN = DistanceToTarget;
  				AngleNtoN1 = AngleAtSegment(DistLocToN,DistLocToN1,DistNtoN1);
  	    
  				//check if we are not passing by the road to end we need to do this 
  				N_1 = RouteModeTarget + 1; 
  				if(N_1<XmlPullParsing.GetSizeAllowed()-1) 
  				{
  					DistLocToN_1 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N_1),(double)XmlPullParsing.GetLng(N_1));
  					DistNtoN_1 = calculateDistance((double)XmlPullParsing.GetLat(RouteModeTarget),(double)XmlPullParsing.GetLng(RouteModeTarget), (double)XmlPullParsing.GetLat(N_1),(double)XmlPullParsing.GetLng(N_1));
  					AngleNtoN_1 = AngleAtSegment(DistLocToN,DistLocToN_1,DistNtoN_1);
  				}
  	    		//check also if there is no other turn on the route into next N-1 point 
  				N2 = RouteModeTarget - 2;
  				if(N2>-1)
  				{
  					DistLocToN2 = calculateDistance(currentLat, currentLng, (double)XmlPullParsing.GetLat(N2),(double)XmlPullParsing.GetLng(N2));
  					DistN1toN2 = calculateDistance((double)XmlPullParsing.GetLat(N1),(double)XmlPullParsing.GetLng(N1), (double)XmlPullParsing.GetLat(N2),(double)XmlPullParsing.GetLng(N2));
  					AngleN1toN2 = AngleAtSegment(DistLocToN1,DistLocToN2,DistN1toN2);
  				}
  				
  				//sometimes going to side (outside of wedge) we need unify that to none for comparisson. they are generally under 90 ...
  	    		if(AngleNtoN1<90) AngleNtoN1=0;
  			    if(AngleNtoN_1<90) AngleNtoN_1=0;
  			    if(AngleN1toN2<90) AngleN1toN2=0;   
  	    		//detect direction before or after we turn.... decide which line is closer to direction...
  	    		if(AngleNtoN1>AngleNtoN_1)
  	    		{
  	    			RouteModeTarget = N1;
  	    			DistanceToTarget = DistLocToN1;
  	    			//new check if we are not by accident already on next route if there is one
  	    			if(AngleN1toN2>AngleNtoN1)
  	    			{
  	    				RouteModeTarget = N2;
  	    				DistanceToTarget = DistLocToN2;
  	    			}
  	    		}
  	    		else
  	    		{
  	    			if(AngleN1toN2>AngleNtoN_1)
  	    			{
  	    				RouteModeTarget = N2;
  	    				DistanceToTarget = DistLocToN2;
  	    			}
  	    		}
	  		}
  			// Counts consecutive ticks with a growing distance; any tick that is not farther
  			// resets the count. From the 6th rising tick on, the direction sound plays every tick.
  			// On the 8th the count restarts, and the route is recalculated if that is enabled.
  			if(DistanceToTarget>LastDistanceToTarget) //we are getting away
  			{
  				LeaveTarget++; 
  				if(LeaveTarget>5) 
  				{
  					PlaySound(soundID_dir0);
  				}
  				if(LeaveTarget>7) 
  				{
  					LeaveTarget=0;
  					if(Settings.RouteRecalc && Settings.RouteType>-1)
  					{
  						// On-site handling is switched off before recalculating, so OnSiteCheck
  						// returns "" until bFollowUp is set again.
  						bFollowUp = false;
  						bRecalcNavig = true;
  						NavigateTo("",XmlPullParsing.GetLat(RouteDestination),XmlPullParsing.GetLng(RouteDestination),Settings.RouteType,getString(R.string.route_recalc),XmlPullParsing.CurrentRoute);
  						return;
  					}
  				} 		
  			}
  			else
  				LeaveTarget=0;
  			
  			// Kept for the next tick's comparison; it only goes back to DIST_MAX when
  			// RouteModeTarget is -1.
  			LastDistanceToTarget = DistanceToTarget;
  			//we have best approach target point for route to end
  			
  			CurrentTarget = RouteModeTarget;
  			TargetMode = CurrentTarget;
  			// Equal indices also give -1.
  			if(RouteDestination>RouteModeTarget) RouteModeDirection = 1;
  			else RouteModeDirection = -1;  //-1 down negative
  			
  			CurrentDistance = DistanceToTarget;
  			Common.Target = RouteModeTarget;
  			XmlPullParsing.GetPointTitle(CurrentTarget);
  			
  			sHeading = GetHeading(XmlPullParsing.GetLat(CurrentTarget),XmlPullParsing.GetLng(CurrentTarget));
			
  			//all is set, continue with generic orientation to point function
  			NearestPoint = CurrentTarget;
  			Distance_Ref = CurrentDistance;
  			if(SavedTarget!=RouteModeTarget)
        	{	//new target...
        		DistIndex = -100; //force approach alert
        		RedirectEvent(RouteModeTarget,DistanceToTarget, sHeading, "");
				SavedTarget = RouteModeTarget;
				LeaveTarget = 0;
	        }
  		  }
  		else
  		{
  			if(CurrentTarget >= XmlPullParsing.GetSizeAllowed()) return;
  			 NearestPoint = TargetMode;//user defined target point
  	         CurrentTarget = NearestPoint;
  	         
  	  		 double DataLat = XmlPullParsing.GetLat(CurrentTarget);
  	  		 double DataLng = XmlPullParsing.GetLng(CurrentTarget);
  	  		 
  	         Distance = calculateDistance(currentLat, currentLng, DataLat,DataLng);
  	         Distance_Ref = Distance;
  	      
  	         //heading
  	         sHeading = GetHeading(DataLat,DataLng);	  
  		}
	   }
  		
       XmlPullParsing.CurrentTargetIndex = CurrentTarget;
       CurrentDistance = Distance_Ref;

       if(XmlPullParsing.GetSize()>0)
       {
        //target set up here destination of compass
       	if(bOnRoute==false)
       	{
       		targetLat = XmlPullParsing.GetLat(NearestPoint);
	   		targetLng = XmlPullParsing.GetLng(NearestPoint);
       	}
       	else
       	{
       		// While RouteModeTarget is -1, the compass keeps its previous target.
       		if(RouteModeTarget > -1)
       		{
       			targetLat = XmlPullParsing.GetLat(RouteModeTarget);
	   			targetLng = XmlPullParsing.GetLng(RouteModeTarget);
       		}
       	}
       }
      
		if(bCompassMode)
		{
			myCompassView.SetLabelL2(strCurrentSpeed);
		}
		
		// Cleared before IntersectionOnEvent so a value from an earlier tick is not reused. When
		// it stays empty, the point title is shown.
		sPointIntersection="";
		sIntersection = IntersectionOnEvent(CurrentTarget);
		String sTarget = "";
		if(sPointIntersection.length()==0)
			sTarget = XmlPullParsing.GetPointTitle(CurrentTarget);
		else
			sTarget = sPointIntersection;
		
		//onsite is checked on the end of checking distance 
		GetApproachSteps(Distance_Ref,CurrentTarget);
		
		String sLine = "";
		// Values 3 and 5 go to default, which builds the same line as 0 and 1.
		switch(SwipeSel)
		{
			case 0: case 1: //Compass or default view with intersection info
				sOnSite = OnSiteCheck(NearestPoint,Distance_Ref);
				if(sHeading.length()>0 && sOnSite.length()>0) //a little cosmetic
					sHeading = sHeading + MessSep;
				
				sLine = sTarget+MessSep+Common.GetDistanceInfo(Distance_Ref,true,false)+MessSep+sHeading+sOnSite+strDbg;
				PostDisplayMessage(sLine);
			break;
			case 2: //description of current or nearest point
				PostDisplayMessage( XmlPullParsing.GetPointDesc(CurrentTarget) );
			break;
			case 4:
				PostDisplayMessage( GetRouteModeInfo(false) );
			break;
			case 6: PostDisplayMessage( GetCounters() ); break;
			case 7: 
				sLine = GetMoveInfo();
				PostDisplayMessage( sLine ); 
			break; 
			case 8: PostDisplayMessage( GetGPSInfo() ); break;
			default:
				sOnSite = OnSiteCheck(NearestPoint,Distance_Ref);
				if(sHeading.length()>0 && sOnSite.length()>0) //a little cosmetic
					sHeading = sHeading + MessSep;
				sLine = sTarget+MessSep+Common.GetDistanceInfo(Distance_Ref,true,false)+MessSep+sHeading+sOnSite+strDbg;
				PostDisplayMessage(sLine);
			break;
		}
	}
	
	private void RedirectEvent(int PointIndex,double Distance,String sHeading,String sIntersection)
	{
		//stack it into voice(but do not speak before routine) and sound main thread stuff (and bAddSpeech=true;)
		if(Settings.SayRedirectEvent)
		{
			String PointTitle = "";
			if(sIntersection.length()>0)
				PointTitle = sIntersection;
			else
				PointTitle = XmlPullParsing.GetPointTitle(PointIndex);
			String sRedirect = "";
			// Setting 2 puts the title first and then the distance; any other value puts the
			// distance first.
			if(Settings.SayPointRedirAt==2)
				sRedirect = getString(R.string.main_redirected) + PointTitle +", "+Common.GetDistanceInfo(Distance,true,false)+", ";
			else
				sRedirect = getString(R.string.main_redirected) + getString(R.string.redirect_after) +" "+ Common.GetDistanceInfo(Distance,true,false)+", "+ PointTitle;
					
			AddSpeechStr = sRedirect+sHeading;
			bAddSpeech = true;
			
			//play..... global for sound thread
			if(Settings.SndRedirect)
			{
				AddPlay = soundID_redirect; //handle both cases when spoken or not ...
			}
		}
		else
		{
			if(Settings.SndRedirect)
			{
				// An empty queued string still sets the flag, so the redirect sound plays without
				// words.
				bAddSpeech = true;	
				AddSpeechStr = ""; //play immediately for redirect alert..
				AddPlay = soundID_redirect;
			}
		}
		if(Settings.VibRedirect)
			Common.VibrateRedirect();
		// Timestamp of the last alert, kept in LastAproachAlertTime.
		LastAproachAlertTime = SystemClock.elapsedRealtime();
	}

	private String IntersectionOnEvent(int Point)
	{
		String RetVal = "";
		String Class = "";
		if(Settings.SayIntersection)
		{
			/*lets do it only for intersections otherwise can get confused with
			 catching other previous intersection*/
			
			//some older point records may not have this item
			if(Point>-1 && Point < XmlPullParsing.GetSize())
			{
				// Older records may lack a class entry; any exception leaves Class empty, so
				// nothing is announced.
				try
				{
					Class = XmlPullParsing.Point_Class.get(Point).toString();
				}
				catch(Exception ex){}
			}
			if(Class.length()>0)
			{
				// Substring match, so any class containing "intersection" counts.
				if(Class.contains("intersection"))
				{ 
					RetVal = GetIntersectionInfo(Point);
					if(RetVal.length()>0)
						RetVal = "\n"+RetVal;
				}
			}
		}
		return RetVal;
	}
	
	// make sound on site with pointname + its any defined description
	// and sound set... if record included and its set, it is played
	private String OnSiteCheck(int PointIndex, double Distance)
	{ 
		String NextPointInfo = "";
		String sTurn="";
		if(bFollowUp==false)
		     
            return  "";
            
		// Hysteresis: status returns to 0 only beyond POINT_LEAVING_DIST, and an announcement
		// needs status 0 and a distance under POINT_ENTRY_DIST. Between the two radii nothing
		// changes, so jitter at the edge cannot repeat the on-site alert.
		if(Distance> POINT_LEAVING_DIST)
		{
			XmlPullParsing.SetStatus(PointIndex,0);
			if(bOnRoute==true) Common.TurnToNextPoint = "";
		}
		else
		{	if(Distance<POINT_ENTRY_DIST)
			{	
				if(XmlPullParsing.GetStatus(PointIndex)==0)
				{	//ok now at this point while riding in route mode
					String PointTitle = XmlPullParsing.GetPointTitle(PointIndex);
					int sound = soundID;
					if(bOnRoute==true)
					{
						// Arriving at the destination ends route mode and goes back to
						// nearest-point mode, with the destination sound and message.
						if(RouteDestination==RouteModeTarget)
						{
							sound = soundID_dest;
							bOnRoute = false;	
							sHeading = "";
							SwipeSel = 1; 
							DistIndex = -100; 
							TargetMode = -1;
							CurrentTarget = 0;
							strModeInfo = getString(R.string.main_nearest);
							RouteText.setText(strRouteInfo+"-"+strModeInfo);
							sTurn = getString(R.string.route_Destination);
						}
						else
						{
							Common.TurnToNextPoint = GetRouteModeInfo(true);
							if(Settings.OnSiteTurn)
							{
								NextPointInfo = Common.TurnToNextPoint;
								// Drops one trailing newline so it does not break the spoken
								// sentence.
								if(NextPointInfo.endsWith("\n")) NextPointInfo = NextPointInfo.substring(0, NextPointInfo.length()-1);
							}
							
							if(Settings.OnSiteNextPoint)
							{	
								if(NextPointInfo.length()>0)
									NextPointInfo = NextPointInfo + ", ";
								NextPointInfo = NextPointInfo + NextRoutePoint();
							}
							
							sTurn = NextPointInfo; 
							
						}
					}
					else
						sTurn = getString(R.string.main_atpoint); 
					
					
					if(sIntersection.length()>0)
						PointTitle = sIntersection; //use it for speaking
					
					String SayMessage = "";
					SayOnTimer = "";
					if(Settings.OnSiteName)
						SayMessage =  PointTitle;
					 
					if(Settings.OnSiteDesc && XmlPullParsing.GetPointDesc(PointIndex).length()>0)
					{
						if(SayMessage.length()>0) SayMessage+=", ";
						SayMessage += XmlPullParsing.GetPointDesc(PointIndex);
					}
					if(NextPointInfo.length()>0)
						SayMessage+=", "+NextPointInfo;
					boolean bPostMessage = true;
					if(Settings.OnSiteRec)
					{
						mFileName = XmlPullParsing.GetRecord(PointIndex);
						if(mFileName.length()>0)
						{
							// The recording path handles the speech itself, so the queued message
							// below is skipped and nothing is announced twice.
							bPostMessage = false;
							// Example: record "bridge" becomes data path + "/bridge.3gp".
							mFileName = XmlPullParsing.GetDataPath()+"/"+mFileName + ".3gp";
							// With no text, the recording plays at once. Otherwise the text is
							// held in SayOnTimer, and bPlayAfterSay plays the recording after the
							// speech.
							if(SayMessage.length()==0)
							{
								say("");
								PlaySound(soundID_dir0);
								onPlay(mStartPlaying);
							}
							else
							{
								SayOnTimer = SayMessage;
								bSayOnTimer = true;
								if(Settings.SndOnSite)
									PlaySound(sound);
								
								//onsite record is played after saying
								bPlayAfterSay = true;
							}
						}
					}
					if(bPostMessage==true)
					{
						if(SayMessage.length()>0)
						{
							AddSpeechStr = SayMessage;
							bAddSpeech = true;
						}
						if(Settings.SndOnSite)
							AddPlay = sound;
					}
					
					if(Settings.VibOnSite)
						Common.VibrateOnSite();
					// Marks the point as announced, so it stays silent until the user has moved
					// beyond the leaving distance.
					XmlPullParsing.SetStatus(PointIndex,1);
					XmlPullParsing.CurrentPointRecord = XmlPullParsing.GetRecord(PointIndex);
				}
				CurrentNearestPoint = PointIndex;
			}
		}
		return sTurn;
	}
	
}
