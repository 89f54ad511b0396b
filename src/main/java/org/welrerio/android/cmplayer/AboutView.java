/*
 * Builds a scrollable about screen entirely in code: a vertical linear layout holds the app icon,
 * a title, a version line and three lines of HTML text with links. The layout sits inside the
 * scroll view, so the content can scroll when the screen is too short. Nothing is inflated from
 * XML, and the view keeps no state beyond its child views.
 */
package org.welrerio.android.cmplayer;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutView extends ScrollView
{
	ImageView imgViewLogo; 
    TextView tvRockPlayer; 
    TextView tvVersion; 
    TextView tvLink; 
    TextView tvCompany;
    
	public AboutView(Context context) {
		super(context);
		
	    LinearLayout ll = new LinearLayout(context); 
	    imgViewLogo = new ImageView(context);  		
	    tvRockPlayer = new TextView(context); 
	    tvVersion = new TextView(context); 
	    tvCompany = new TextView(context); 
	    tvLink = new TextView(context); 
	    
	    // set parent layout
	    ll.setOrientation(LinearLayout.VERTICAL);
	    
	    // Rock Player logo view
		imgViewLogo.setBackgroundResource(R.drawable.icon);		        
        // Wrap-content sizing lets the image view take the icon drawable's own size, because the
        // drawable is set as a background rather than as image content.
        imgViewLogo.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ));
        ll.addView(imgViewLogo); 
        
        // Rock Player text view                
        tvRockPlayer.setText("RockPlayer");            
        tvRockPlayer.setGravity(Gravity.CENTER);
        // The colour is packed ARGB, so 0xFFFFFFFF is fully opaque white; every text line on this
        // screen uses it.
        tvRockPlayer.setTextColor(0xFFFFFFFF);
        tvRockPlayer.setTextSize(18);
        ll.addView(tvRockPlayer); 
        
        // Version text view
        tvVersion.setText("Version\uff1a0.2.8_Beta_v6_vfp");      
        tvVersion.setTextColor(0xFFFFFFFF);
        tvVersion.setPadding(20, 0, 0, 0);
        ll.addView(tvVersion); 
            
        // company and web site link
        tvCompany.setText(Html.fromHtml("    Copyright(c)2009-2010,  <a href=\"http://www.sample-studio.example/\">Sample Studio Ltd.</a>"));
        // Without LinkMovementMethod, the anchor produced by Html.fromHtml is drawn as link text
        // but taps on it do nothing; each linked line below sets it for the same reason.
        tvCompany.setMovementMethod(LinkMovementMethod.getInstance());
        tvCompany.setTextColor(0xFFFFFFFF); 
        tvCompany.setPadding(20, 10, 0, 0);
        ll.addView(tvCompany);
        
        TextView tvFFmpeg = new TextView(context);
        tvFFmpeg.setText(Html.fromHtml("    Includes video decoder from <a href=\"http://www.FFmpeg.org\">FFmpeg</a>"));
        tvFFmpeg.setMovementMethod(LinkMovementMethod.getInstance());
        tvFFmpeg.setTextColor(0xFFFFFFFF);
        tvFFmpeg.setPadding(20, 10, 0, 0);
        ll.addView(tvFFmpeg);
                
        TextView tvGroup= new TextView(context);
        tvGroup.setText(Html.fromHtml(" \n\n   Group:<a href=\"http://groups.google.com.hk/group/rockplayer\">RockPlayer Google Group</a>"));
        tvGroup.setMovementMethod(LinkMovementMethod.getInstance());    
        tvGroup.setTextColor(0xFFFFFFFF);
        tvGroup.setPadding(20, 10, 0, 40);
        ll.addView(tvGroup);
                
        // In a vertical layout this gravity centres the children horizontally, and also vertically
        // when the fill-parent layout is taller than its content.
        ll.setGravity(Gravity.CENTER);
        ll.setLayoutParams(new FrameLayout.LayoutParams
        ( FrameLayout.LayoutParams.FILL_PARENT,  FrameLayout.LayoutParams.FILL_PARENT ));
        addView(ll);			
	}

}
