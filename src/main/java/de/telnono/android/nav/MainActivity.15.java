package de.telnono.android.nav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.speech.tts.TextToSpeech;

import cz.vallenix.dotwalkerpro.R;

/**
 * Lint's NewApi check is silenced for the whole class. Calls above the minimum SDK level therefore
 * give no build warning, and the annotation adds no runtime version guard of its own. The activity
 * is also the TextToSpeech init listener, so the engine reports its setup status back to this same
 * object.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
	
    // Builds the voice command help text: one line per phrasing, the second and third phrasings only when not empty
    private String BuildVoiceComHelp()
    {
    	// Start from an empty string rather than null, so the first += appends the phrasing
    	// itself. With null, Java string concatenation would put the literal text "null" in front.
    	String sHelp = "";
    	
    	// The first phrasing of each command is always appended, even when its resource is empty.
    	// In that case the group still adds its closing "\n" and leaves a blank line in the help.
    	// Every phrasing is read through getString at call time, so the text follows the current
    	// locale. A translation that leaves phrasings 2 or 3 empty just produces fewer lines for
    	// that command.
    	sHelp += getString(R.string.vcom_address1);
    	// Each optional phrasing is read once for the length test and again to append it. Only a
    	// non-empty one is added, and it always goes on its own line by putting "\n" before it,
    	// never after.
    	if (getString(R.string.vcom_address2).length()>0) sHelp += "\n"+getString(R.string.vcom_address2);
    	if (getString(R.string.vcom_address3).length()>0) sHelp += "\n"+getString(R.string.vcom_address3);
    	// Every hand-written group ends with exactly one "\n", which keeps commands on separate
    	// lines. The help lists commands in the order of these blocks, not in any order taken from
    	// the resources, so moving a block moves its lines in the result.
    	sHelp += "\n";
    	// For example, with nearest1 = "A", nearest2 = "" and nearest3 = "C", this group adds
    	// "A\nC\n". That is two phrasing lines plus the separator, and the empty second phrasing
    	// leaves no trace.
    	sHelp += getString(R.string.vcom_nearest1);
    	if (getString(R.string.vcom_nearest2).length()>0) sHelp += "\n"+getString(R.string.vcom_nearest2);
    	if (getString(R.string.vcom_nearest3).length()>0) sHelp += "\n"+getString(R.string.vcom_nearest3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_front1);
    	if (getString(R.string.vcom_front2).length()>0) sHelp += "\n"+getString(R.string.vcom_front2);
    	if (getString(R.string.vcom_front3).length()>0) sHelp += "\n"+getString(R.string.vcom_front3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_left1);
    	if (getString(R.string.vcom_left2).length()>0) sHelp += "\n"+getString(R.string.vcom_left2);
    	if (getString(R.string.vcom_left3).length()>0) sHelp += "\n"+getString(R.string.vcom_left3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_right1);
    	if (getString(R.string.vcom_right2).length()>0) sHelp += "\n"+getString(R.string.vcom_right2);
    	if (getString(R.string.vcom_right3).length()>0) sHelp += "\n"+getString(R.string.vcom_right3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_addron1);
    	if (getString(R.string.vcom_addron2).length()>0) sHelp += "\n"+getString(R.string.vcom_addron2);
    	if (getString(R.string.vcom_addron3).length()>0) sHelp += "\n"+getString(R.string.vcom_addron3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_addroff1);
    	if (getString(R.string.vcom_addroff2).length()>0) sHelp += "\n"+getString(R.string.vcom_addroff2);
    	if (getString(R.string.vcom_addroff3).length()>0) sHelp += "\n"+getString(R.string.vcom_addroff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_addrdist1);
    	if (getString(R.string.vcom_addrdist2).length()>0) sHelp += "\n"+getString(R.string.vcom_addrdist2);
    	if (getString(R.string.vcom_addrdist3).length()>0) sHelp += "\n"+getString(R.string.vcom_addrdist3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_address1);
    	if (getString(R.string.vcom_address2).length()>0) sHelp += "\n"+getString(R.string.vcom_address2);
    	if (getString(R.string.vcom_address3).length()>0) sHelp += "\n"+getString(R.string.vcom_address3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_dist1);
    	if (getString(R.string.vcom_dist2).length()>0) sHelp += "\n"+getString(R.string.vcom_dist2);
    	if (getString(R.string.vcom_dist3).length()>0) sHelp += "\n"+getString(R.string.vcom_dist3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_heading1);
    	if (getString(R.string.vcom_heading2).length()>0) sHelp += "\n"+getString(R.string.vcom_heading2);
    	if (getString(R.string.vcom_heading3).length()>0) sHelp += "\n"+getString(R.string.vcom_heading3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_headingaddress1);
    	if (getString(R.string.vcom_headingaddress2).length()>0) sHelp += "\n"+getString(R.string.vcom_headingaddress2);
    	if (getString(R.string.vcom_headingaddress3).length()>0) sHelp += "\n"+getString(R.string.vcom_headingaddress3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_speed1);
    	if (getString(R.string.vcom_speed2).length()>0) sHelp += "\n"+getString(R.string.vcom_speed2);
    	if (getString(R.string.vcom_speed3).length()>0) sHelp += "\n"+getString(R.string.vcom_speed3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_height1);
    	if (getString(R.string.vcom_height2).length()>0) sHelp += "\n"+getString(R.string.vcom_height2);
    	if (getString(R.string.vcom_height3).length()>0) sHelp += "\n"+getString(R.string.vcom_height3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_gps1);
    	if (getString(R.string.vcom_gps2).length()>0) sHelp += "\n"+getString(R.string.vcom_gps2);
    	if (getString(R.string.vcom_gps3).length()>0) sHelp += "\n"+getString(R.string.vcom_gps3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_newpoint1);
    	if (getString(R.string.vcom_newpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_newpoint2);
    	if (getString(R.string.vcom_newpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_newpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_addpointfromaddress1);
    	if (getString(R.string.vcom_addpointfromaddress2).length()>0) sHelp += "\n"+getString(R.string.vcom_addpointfromaddress2);
    	if (getString(R.string.vcom_addpointfromaddress3).length()>0) sHelp += "\n"+getString(R.string.vcom_addpointfromaddress3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_editpoint1);
    	if (getString(R.string.vcom_editpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_editpoint2);
    	if (getString(R.string.vcom_editpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_editpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_recon1);
    	if (getString(R.string.vcom_recon2).length()>0) sHelp += "\n"+getString(R.string.vcom_recon2);
    	if (getString(R.string.vcom_recon3).length()>0) sHelp += "\n"+getString(R.string.vcom_recon3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_recoff1);
    	if (getString(R.string.vcom_recoff2).length()>0) sHelp += "\n"+getString(R.string.vcom_recoff2);
    	if (getString(R.string.vcom_recoff3).length()>0) sHelp += "\n"+getString(R.string.vcom_recoff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_mnearest1);
    	if (getString(R.string.vcom_mnearest2).length()>0) sHelp += "\n"+getString(R.string.vcom_mnearest2);
    	if (getString(R.string.vcom_mnearest3).length()>0) sHelp += "\n"+getString(R.string.vcom_mnearest3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_mroute1);
    	if (getString(R.string.vcom_mroute2).length()>0) sHelp += "\n"+getString(R.string.vcom_mroute2);
    	if (getString(R.string.vcom_mroute3).length()>0) sHelp += "\n"+getString(R.string.vcom_mroute3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_openroute1);
    	if (getString(R.string.vcom_openroute2).length()>0) sHelp += "\n"+getString(R.string.vcom_openroute2);
    	if (getString(R.string.vcom_openroute3).length()>0) sHelp += "\n"+getString(R.string.vcom_openroute3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_opendb1);
    	if (getString(R.string.vcom_opendb2).length()>0) sHelp += "\n"+getString(R.string.vcom_opendb2);
    	if (getString(R.string.vcom_opendb3).length()>0) sHelp += "\n"+getString(R.string.vcom_opendb3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_closeroute1);
    	if (getString(R.string.vcom_closeroute2).length()>0) sHelp += "\n"+getString(R.string.vcom_closeroute2);
    	if (getString(R.string.vcom_closeroute3).length()>0) sHelp += "\n"+getString(R.string.vcom_closeroute3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_closedb1);
    	if (getString(R.string.vcom_closedb2).length()>0) sHelp += "\n"+getString(R.string.vcom_closedb2);
    	if (getString(R.string.vcom_closedb3).length()>0) sHelp += "\n"+getString(R.string.vcom_closedb3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_compasson1);
    	if (getString(R.string.vcom_compasson2).length()>0) sHelp += "\n"+getString(R.string.vcom_compasson2);
    	if (getString(R.string.vcom_compasson3).length()>0) sHelp += "\n"+getString(R.string.vcom_compasson3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_compassoff1);
    	if (getString(R.string.vcom_compassoff2).length()>0) sHelp += "\n"+getString(R.string.vcom_compassoff2);
    	if (getString(R.string.vcom_compassoff3).length()>0) sHelp += "\n"+getString(R.string.vcom_compassoff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_approach1);
    	if (getString(R.string.vcom_approach2).length()>0) sHelp += "\n"+getString(R.string.vcom_approach2);
    	if (getString(R.string.vcom_approach3).length()>0) sHelp += "\n"+getString(R.string.vcom_approach3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_approachoff1);
    	if (getString(R.string.vcom_approachoff2).length()>0) sHelp += "\n"+getString(R.string.vcom_approachoff2);
    	if (getString(R.string.vcom_approachoff3).length()>0) sHelp += "\n"+getString(R.string.vcom_approachoff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_nextpoint1);
    	if (getString(R.string.vcom_nextpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_nextpoint2);
    	if (getString(R.string.vcom_nextpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_nextpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_prevpoint1);
    	if (getString(R.string.vcom_prevpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_prevpoint2);
    	if (getString(R.string.vcom_prevpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_prevpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_sendsms1);
    	if (getString(R.string.vcom_sendsms2).length()>0) sHelp += "\n"+getString(R.string.vcom_sendsms2);
    	if (getString(R.string.vcom_sendsms3).length()>0) sHelp += "\n"+getString(R.string.vcom_sendsms3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_routemodeinfo1);
    	if (getString(R.string.vcom_routemodeinfo2).length()>0) sHelp += "\n"+getString(R.string.vcom_routemodeinfo2);
    	if (getString(R.string.vcom_routemodeinfo3).length()>0) sHelp += "\n"+getString(R.string.vcom_routemodeinfo3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_prevpoint1);
    	if (getString(R.string.vcom_prevpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_prevpoint2);
    	if (getString(R.string.vcom_prevpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_prevpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_mselpoint1);
    	if (getString(R.string.vcom_mselpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_mselpoint2);
    	if (getString(R.string.vcom_mselpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_mselpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_targetpoint1);
    	if (getString(R.string.vcom_targetpoint2).length()>0) sHelp += "\n"+getString(R.string.vcom_targetpoint2);
    	if (getString(R.string.vcom_targetpoint3).length()>0) sHelp += "\n"+getString(R.string.vcom_targetpoint3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_pointdesc1);
    	if (getString(R.string.vcom_pointdesc2).length()>0) sHelp += "\n"+getString(R.string.vcom_pointdesc2);
    	if (getString(R.string.vcom_pointdesc3).length()>0) sHelp += "\n"+getString(R.string.vcom_pointdesc3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_pointaudio1);
    	if (getString(R.string.vcom_pointaudio2).length()>0) sHelp += "\n"+getString(R.string.vcom_pointaudio2);
    	if (getString(R.string.vcom_pointaudio3).length()>0) sHelp += "\n"+getString(R.string.vcom_pointaudio3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_numpoints1);
    	if (getString(R.string.vcom_numpoints2).length()>0) sHelp += "\n"+getString(R.string.vcom_numpoints2);
    	if (getString(R.string.vcom_numpoints3).length()>0) sHelp += "\n"+getString(R.string.vcom_numpoints3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_newroute1);
    	if (getString(R.string.vcom_newroute2).length()>0) sHelp += "\n"+getString(R.string.vcom_newroute2);
    	if (getString(R.string.vcom_newroute3).length()>0) sHelp += "\n"+getString(R.string.vcom_newroute3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_newdb1);
    	if (getString(R.string.vcom_newdb2).length()>0) sHelp += "\n"+getString(R.string.vcom_newdb2);
    	if (getString(R.string.vcom_newdb3).length()>0) sHelp += "\n"+getString(R.string.vcom_newdb3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_avspeed1);
    	if (getString(R.string.vcom_avspeed2).length()>0) sHelp += "\n"+getString(R.string.vcom_avspeed2);
    	if (getString(R.string.vcom_avspeed3).length()>0) sHelp += "\n"+getString(R.string.vcom_avspeed3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_time1);
    	if (getString(R.string.vcom_time2).length()>0) sHelp += "\n"+getString(R.string.vcom_time2);
    	if (getString(R.string.vcom_time3).length()>0) sHelp += "\n"+getString(R.string.vcom_time3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_totaldist1);
    	if (getString(R.string.vcom_totaldist2).length()>0) sHelp += "\n"+getString(R.string.vcom_totaldist2);
    	if (getString(R.string.vcom_totaldist3).length()>0) sHelp += "\n"+getString(R.string.vcom_totaldist3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_routestat1);
    	if (getString(R.string.vcom_routestat2).length()>0) sHelp += "\n"+getString(R.string.vcom_routestat2);
    	if (getString(R.string.vcom_routestat3).length()>0) sHelp += "\n"+getString(R.string.vcom_routestat3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_peerloc1);
    	if (getString(R.string.vcom_peerloc2).length()>0) sHelp += "\n"+getString(R.string.vcom_peerloc2);
    	if (getString(R.string.vcom_peerloc3).length()>0) sHelp += "\n"+getString(R.string.vcom_peerloc3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_peerwatchon1);
    	if (getString(R.string.vcom_peerwatchon2).length()>0) sHelp += "\n"+getString(R.string.vcom_peerwatchon2);
    	if (getString(R.string.vcom_peerwatchon3).length()>0) sHelp += "\n"+getString(R.string.vcom_peerwatchon3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_peerwatchoff1);
    	if (getString(R.string.vcom_peerwatchoff2).length()>0) sHelp += "\n"+getString(R.string.vcom_peerwatchoff2);
    	if (getString(R.string.vcom_peerwatchoff3).length()>0) sHelp += "\n"+getString(R.string.vcom_peerwatchoff3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_sendsms1);
    	if (getString(R.string.vcom_sendsms2).length()>0) sHelp += "\n"+getString(R.string.vcom_sendsms2);
    	if (getString(R.string.vcom_sendsms3).length()>0) sHelp += "\n"+getString(R.string.vcom_sendsms3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_finish1);
    	if (getString(R.string.vcom_finish2).length()>0) sHelp += "\n"+getString(R.string.vcom_finish2);
    	if (getString(R.string.vcom_finish3).length()>0) sHelp += "\n"+getString(R.string.vcom_finish3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigpointwalk1);
    	if (getString(R.string.vcom_navigpointwalk2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointwalk2);
    	if (getString(R.string.vcom_navigpointwalk3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointwalk3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigpointcar1);
    	if (getString(R.string.vcom_navigpointcar2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointcar2);
    	if (getString(R.string.vcom_navigpointcar3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointcar3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigpointtransit1);
    	if (getString(R.string.vcom_navigpointtransit2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointtransit2);
    	if (getString(R.string.vcom_navigpointtransit3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigpointtransit3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigaddresswalk1);
    	if (getString(R.string.vcom_navigaddresswalk2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresswalk2);
    	if (getString(R.string.vcom_navigaddresswalk3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresswalk3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigaddresscar1);
    	if (getString(R.string.vcom_navigaddresscar2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresscar2);
    	if (getString(R.string.vcom_navigaddresscar3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresscar3);
    	sHelp += "\n";
    	sHelp += getString(R.string.vcom_navigaddresstransit1);
    	if (getString(R.string.vcom_navigaddresstransit2).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresstransit2);
    	if (getString(R.string.vcom_navigaddresstransit3).length()>0) sHelp += "\n"+getString(R.string.vcom_navigaddresstransit3);
    	// No "\n" follows the navigaddresstransit group before this call, unlike every group
    	// above. So any break between that group and the next comes from what
    	// BuildVoiceComHelpItem returns. Each call gets the text built so far plus three
    	// phrasings, and its result replaces sHelp. The calls must stay chained in this order,
    	// because each one builds on the previous result.
    	sHelp = BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_route_recalc1),
									    getString(R.string.vcom_route_recalc2),
									    getString(R.string.vcom_route_recalc3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_poi1),
				  			 			  getString(R.string.vcom_poi2),
				  			 			  getString(R.string.vcom_poi3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_reply1),
				  			 			  getString(R.string.vcom_reply2),
				  			 			  getString(R.string.vcom_reply3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_transport_exit1),
				  			 			  getString(R.string.vcom_transport_exit2),
				  			 			  getString(R.string.vcom_transport_exit3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_transport_line1),
				  			 			  getString(R.string.vcom_transport_line2),
				  			 			  getString(R.string.vcom_transport_line3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_transport_nearby1),
		  			 			  			getString(R.string.vcom_transport_nearby2),
		  			 			  			getString(R.string.vcom_transport_nearby3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_maptiles_on1),
		  			 			  			getString(R.string.vcom_maptiles_on2),
		  			 			  			getString(R.string.vcom_maptiles_on3));
    	sHelp = this.BuildVoiceComHelpItem(sHelp,getString(R.string.vcom_maptiles_off1),
    						               getString(R.string.vcom_maptiles_off2),
    						               getString(R.string.vcom_maptiles_off3));

		// The result is every group concatenated in the order above. Nothing here trims a trailing
		// line break or removes blank lines left by empty first phrasings.
		return sHelp;
    }
  	
}
