/*
 * Holds the data for one row shown by ActionItemAdapter: an icon given as a resource id or a
 * Drawable, a title given as a resource id or a string, an optional tag and an enabled flag. The
 * adapter uses imageDrawable before imageResource, skips the icon when imageResource is -1, and
 * shows titleResource when it is non-null, otherwise titleString. The constructors that take a
 * Drawable or a String leave titleResource null, so those rows show titleString.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.graphics.drawable.Drawable;

public class ActionItem{
	
    /**
     * Shown only when imageDrawable is null; -1 means no icon. The Drawable constructor leaves
     * this at 0.
     */
    public int imageResource;
    
    public Drawable imageDrawable;
    
    /**
     * Null selects titleString as the row text.
     */
    public Integer titleResource;
    
    public String titleString;
    
    public Object tag;
    
    /**
     * Defaults to true; read through getState and toggled by setEnabled or
     * ActionItemAdapter.setStates.
     */
    private boolean isEnabled = true;
    
    public ActionItem(int imageResource, Integer titleResource){
      
    	this.imageResource=imageResource;
        this.titleResource=titleResource;
    }         
    
    public ActionItem(int imageResource, Integer titleResource, Object tag){
      
    	this.imageResource=imageResource;
        this.titleResource=titleResource;
        this.tag = tag;
    }    
    
    public ActionItem(Drawable imageDrawable, String tString){
      
        this.imageDrawable=imageDrawable;
        this.titleString=tString;
    }
    
    public ActionItem(int imageResource, String tString){
        
    	this.imageResource=imageResource;
        this.titleString=tString;  
    } 
    
    public ActionItem(int imageResource, String tString, Object tag){
        
    	this.imageResource=imageResource;
        this.titleString=tString;  
        this.tag = tag;
    } 
    
    public Object getTag(){
    	return this.tag;
    }
   
    public void setTag(Object tag){
    	this.tag= tag;
    }
    
    public void setEnabled(boolean enabled){
    	this.isEnabled = enabled;
    }
    
    public boolean getState(){
    	return this.isEnabled;
    }
}
