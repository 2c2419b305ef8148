/*
 * Shows a list of help topics fetched from a web server and opens the chosen topic's text in
 * AboutActivity. onCreate requests the contents page. Each request goes through MapService and
 * returns to onResponseListener, which uses RequestLevel to decide whether the reply is the
 * contents (parsed into the topic list) or a topic page (reduced to plain text). ItemTitle and
 * ItemHref are parallel lists filled from the contents page, so a list position picks the title
 * and link of the same anchor.
 */
package de.telnono.android.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cz.vallenix.dotwalkerpro.R;

import java.util.ArrayList;

import org.jsoup.Jsoup;

public class WebHelpActivity extends Activity {
	
	private ListView SelectListView;
	private ArrayList<String> DataList = new ArrayList<String>();
	private ArrayList<Integer> WebListIndex = new ArrayList<Integer>();
	private ArrayList<String>  ItemTitle	= new ArrayList<String>();
	private ArrayList<String>  ItemHref		= new ArrayList<String>();
	private String SelTitle = "";
	/**
	 * Selects how the next successful reply is handled: 1 for the contents page, 2 for a topic
	 * page. It must be set before the request it describes is started.
	 */
	private int RequestLevel=1;
	
	/*
	 * Definice okna s nápovědou
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_help);
        setTitle(getString(R.string.main_menu_help));
        
        SelectListView = (ListView) findViewById(R.id.WebOptListView);
        SelectListView.setOnItemClickListener(
        		new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent bkintent = new Intent();
						bkintent.putExtra("Sel", position);
						
						// Set before the fetch so the reply is read as topic text; SelTitle keeps
						// the chosen entry's name for the AboutActivity title.
						RequestLevel = 2;
						
						SelTitle = ItemTitle.get(position);						
						GetWebHelpItem(ItemHref.get(position));					
					}
        		} );
        // The first request loads the contents page, which fills the topic list.
        RequestLevel = 1;
        GetWebHelpItem("contens.html");
        
    }	

	// Načte stránku nápovědy (obsah nebo vybrané téma)
	private void GetWebHelpItem(String sUrl) {
		
		MapService recoveryTask = new MapService(this, "WebHelpText", onResponseListener);		
		// The URL joins Settings.ShareURL, the app language string and the help path, e.g. base B
		// and language L give B/L/help/contens.html.
		String Url				= Settings.ShareURL + "/" + getString(R.string.app_lang) + "/help/" + sUrl;
		
		recoveryTask.execute(Url, "200");
		
	}
	
	// Zpracování výsledků načítání
	protected MapService.OnResponseListener onResponseListener = new MapService.OnResponseListener() {
        public void onSuccess(String jsonObject) {
        	// Any reply without the success marker counts as a failed load. On success the first
        	// 14 characters, the length of "WebHelpText_OK", are cut off before parsing, so the
        	// marker is expected at the start.
        	if (jsonObject.contains("WebHelpText_OK")){
        		if (RequestLevel==1) { ReadHelpContens(jsonObject.substring(14)); }
        		if (RequestLevel==2) { ReadHelpText(jsonObject.substring(14)); }
        	} else {
        		ConnFailed();
        	}
        }
        // Transport failures show the error text in a dialog and leave the activity open, unlike
        // ConnFailed, which closes it.
        public void onFailure(String jsonError) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(WebHelpActivity.this);
        	builder.setPositiveButton(
                    getString(R.string.app_ok), 
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                         }
                    }
               );
	        builder.setMessage("Failure. Message: " + jsonError);
	        builder.show();
        }

	};

	// Chybové hlášení o nemožnosti načíst data
	private void ConnFailed() {
		Toast.makeText(this, getString(R.string.unavailable), Toast.LENGTH_LONG).show();
		// Finishing the activity after the toast returns the user to the previous screen.
		this.finish();
	}
	
	// Získá text z HTML a zobrazí jej ve zvláštním okně
	private void ReadHelpText(String hText) {

		String PlainText ="";
		
		org.jsoup.nodes.Document doc = Jsoup.parse(hText);
		// Only text inside div elements with id helptext is kept; several such divs are joined
		// without a separator, and an empty selection yields an empty Content.
		org.jsoup.select.Elements info = doc.select("div#helptext");
		
		for (org.jsoup.nodes.Element par : info) {
			PlainText = PlainText + par.text();
		}
		
		Intent bkintent = new Intent(WebHelpActivity.this, AboutActivity.class);
		bkintent.putExtra("Title", SelTitle);
		bkintent.putExtra("Content", PlainText );
		startActivity(bkintent);
		
	}
	
	// Načte a zobrazí seznam témat z obsahu
	private void ReadHelpContens(String hContens) {
		
		// Both lists are cleared together so their indexes stay aligned with list positions.
		ItemTitle.clear();
		ItemHref.clear();
		org.jsoup.nodes.Document doc = Jsoup.parse(hContens);
		org.jsoup.select.Elements contpassage = doc.select("div#contens");
		
		for (org.jsoup.nodes.Element element : contpassage) {
			// Every anchor with an href inside the contents div becomes one entry; the href is
			// passed unchanged to GetWebHelpItem, so it is resolved against the help folder.
			org.jsoup.select.Elements links = element.select("a[href]");
			
			for (org.jsoup.nodes.Element link : links) {
				ItemTitle.add(link.text());
				ItemHref.add(link.attr("href")); 
			}		
		}
		
		ListArrayAdapter adapter = new ListArrayAdapter (this, ItemTitle);
		SelectListView.setAdapter(adapter);
		
	}
}
