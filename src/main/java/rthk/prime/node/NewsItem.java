/*
 * Holds one feed item parsed by Simple XML, with every element optional and unknown ones ignored,
 * and adds two display helpers. contentSize measures the description with a new Paint.
 * getFormattedPublishTime parses whichever publish-date field is set and turns the item's age into
 * a relative or absolute label built from string resources. The class is Parcelable: writeToParcel
 * writes a chosen subset of fields in a set order, and CREATOR returns a newly constructed item.
 */
package rthk.prime.node;

import android.content.Context;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import rthk.prime.R;

@Root(name = "item", strict = false)
public class NewsItem implements Parcelable {
	/**
	 * Int fields stay 0 when their element is absent, so an id of 0 may mean the id is missing.
	 */
	@Element(name = "id", required = false) public int id;
	@Element(name = "template_id", required = false) public int template_id;
	@Element(name = "title", required = false) public String title;
	@Element(name = "caption", required = false) public String caption;
	/**
	 * The date can arrive under either spelling in different layouts; getFormattedPublishTime
	 * checks pubdate first.
	 */
	@Element(name = "pubdate", required = false) public String pubdate;
	@Element(name = "pubDate", required = false) public String pubDate;
	@Element(name = "link", required = false) public String link;
	@Element(name = "image", required = false) public String image;
	
	@Element(name="video", required = false) public String video;
	
	@Element(name="description" , required = false) public String description;
	@Element(name="profile_photo", required = false) public String profile_photo;
	@Element(name="profile_thumbnail", required = false) public String profile_thumbnail;
	@Element(name="logo_thumbnail", required = false) public String logo_thumbnail;
	@Element(name="logo_photo", required = false) public String logo_photo;
	@Element(name="logo_description", required = false) public String logo_description;
	@Element(name="logo_link", required = false) public String logo_link;
	
	@Element(name="comics_thumbnail", required = false) public String comics_thumbnail;
	@Element(name="comics_photo", required = false) public String comics_photo;
	@Element(name="comics_description", required = false) public String comics_description;
	@Element(name="comic_link", required = false) public String comic_link;
	
	@Element(name="box_photo", required = false) public String box_photo;
	@Element(name="box_title", required = false) public String box_title;
	
	@Element(name="category", required = false) public String category;
	
	@Element(name = "item_id", required = false) public String item_id;
	
	@Element(name ="enclosure", required = false) public Enclosure enclosure;
	
	@Element(name="categories", required = false) public Categories categories;
	
	@Element(name="thumbnail", required = false) public String thumbnail;
	
	
	@Element(name="scentlink", required = false) public String scentlink;
	
	@Element(name="duration", required = false) public String duration;
	
	@Element(name="head" , required = false) public String head;
	@Element(name = "summary", required = false) public String summary;
	
	@Element(name = "itunesimage", required = false) public ItunesImage itunesImage;
	
	@Element(name="xmllink" , required = false) public String xmllink;
	
	@Element(name="photo", required = false) public String photo;
	@Element(name="priority", required = false) public String priority;
	@Element(name="remark", required = false) public String remark;
	@Element(name="author", required = false) public String author;
	
	@Element(name="scentvideo", required = false) public String scentvideo;
	
	@Element(name="dccreator", required = false) public String dccreator;
	
	
	

	/**
	 * Not mapped to XML, so parsing leaves it at 0.
	 */
	public int size = 0; 
	/**
	 * Millisecond units used to bucket an item's age; ONE_DAY_MS works out to 86,400,000.
	 */
	private final static long ONE_SECOND_MS = 1000;
    private final static long ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
    private final static long ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
    private final static long ONE_DAY_MS = 24 * ONE_HOUR_MS;
    
    /**
	 * Measure the width of the description text at the given text size.
	 * @param size text size
	 * @return measured text width
	 */
    public int contentSize(float size){
    	Paint p = new Paint();
    	p.setTextSize(size);
    	// The int cast truncates the float width, so 123.7 px is returned as 123.
    	return (int)p.measureText(description);
    }
    
    /**
     * Get calculated publish time.
     * @param context application context
     * @return formatted publish time
     * @throws ParseException
     */
    public String getFormattedPublishTime(Context context) throws ParseException{
		SimpleDateFormat outputSdf;
		SimpleDateFormat inputSdf;
		Date pubDate = null;
		// pubdate wins when both fields are set; a parse failure on this branch reaches the caller
		// as ParseException.
		if(pubdate != null){
		     inputSdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			 pubDate = inputSdf.parse(pubdate);
		}else if(this.pubDate!=null){
			try{
				 // First tries the layout with weekday and zone; the value is trimmed so
				 // whitespace around the XML text does not break the parse.
				 inputSdf = new SimpleDateFormat ( "E, dd MMM yyyy HH:mm:ss Z",Locale.ENGLISH );
				 pubDate = inputSdf.parse(this.pubDate.trim());
			}catch(Exception e){
				e.printStackTrace();
				 // Fallback for pubDate values in the numeric layout with a zone; if this parse
				 // also fails, ParseException reaches the caller.
				 inputSdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss  Z", Locale.ENGLISH);
				 pubDate = inputSdf.parse(this.pubDate.trim());
			}
		}else{
			// With neither date field set, the method returns null instead of throwing, so callers
			// must handle a null label.
			return null;
		}
		
		Date nowDate = new Date();
		// A publish time in the future gives a negative diff, which falls into the last branch.
		Long diff = nowDate.getTime() - pubDate.getTime();
		String s = null;
		// The comparisons are strict, so a diff of exactly one day goes to the hours branch and
		// shows 24.
		if(diff>ONE_DAY_MS){
			// The resource string is used as a SimpleDateFormat pattern, not a format string;
			// Locale.CHINESE sets the month and weekday names.
			outputSdf = new SimpleDateFormat (context.getString(R.string.greater_than_one_day),Locale.CHINESE);
			s = outputSdf.format(pubDate);
		}else if(diff>ONE_HOUR_MS){
			// For example, 3 h 20 min is 12,000,000 ms: that is not above ONE_DAY_MS but is above
			// ONE_HOUR_MS, so 12,000,000 / 3,600,000 = 3 is passed in.
			s = String.format(context.getString(R.string.less_than_one_day), ((int)(diff/ONE_HOUR_MS)));
		}else if(diff>ONE_MINUTE_MS){
			s = String.format(context.getString(R.string.less_than_one_hour), ((int)(diff/ONE_MINUTE_MS)));
		}else if(diff>0){
			// Whole seconds are shown, so 45,500 ms gives 45, and a diff of 1 to 999 ms shows 0.
			s = String.format(context.getString(R.string.less_than_one_minute), ((int)(diff/ONE_SECOND_MS)));
		}else{
			 // A diff of zero or less, meaning the same instant or a future timestamp, shows the
			 // absolute date, as for old items.
			 outputSdf = new SimpleDateFormat (context.getString(R.string.greater_than_one_day),Locale.CHINESE);	
			s = outputSdf.format(pubDate);
		}
    	return s;
    }
    public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>(){
    	// Reads nothing from the parcel, so the returned item has only default field values.
    	public NewsItem createFromParcel(Parcel in) {
            NewsItem ret = new NewsItem();
            return ret;
        }
		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}
    };
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order: id first, then the strings as listed. Any reader
		// must consume them in exactly this order. template_id, enclosure, categories,
		// itunesImage, summary, remark, dccreator and size are not written.
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(caption);
		dest.writeString(pubdate);
		dest.writeString(link);
		dest.writeString(image);
		dest.writeString(video);
		
		dest.writeString(description);
		dest.writeString(profile_thumbnail);
		dest.writeString(profile_photo);
		dest.writeString(logo_thumbnail);
		dest.writeString(logo_photo);
		dest.writeString(logo_description);
		dest.writeString(logo_link);
		dest.writeString(comics_thumbnail);
		dest.writeString(comics_photo);
		dest.writeString(comics_description);
		dest.writeString(comic_link);
		dest.writeString(pubDate);	
		dest.writeString(box_title);
		dest.writeString(box_photo);
		dest.writeString(category);
		dest.writeString(item_id);
		
		dest.writeString(thumbnail);
		dest.writeString(scentlink);

		
		dest.writeString(head);

		dest.writeString(xmllink);
		dest.writeString(photo);		
		dest.writeString(priority);
		
		dest.writeString(scentvideo);
		
		dest.writeString(duration);
	}
}
