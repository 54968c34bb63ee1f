/*
 * Maps the channel element of an RSS feed, read by Simple XML with strict set to false so unknown
 * children are skipped. Every field is optional. News items can sit directly under the channel or
 * inside group elements, each group holding its own item list.
 */
package rthk.prime.node;

import com.pelsavex.Logger;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "channel", strict = false)
public class Channel {
	static Logger logger = Logger.getLogger(Channel.class);
	@Element(name = "title", required = false)
	public String title;
	@Element(name = "link", required = false)
	public String link;
	@Element(name="description", required = false)
	public String description;
	@Element(name="logo_link", required = false)
	public String logo_link;
	@Element(name="category", required = false)
	public String category;
	/**
	 * Item elements appear directly under channel with no wrapping list element; the field stays
	 * null when the feed has none.
	 */
	@ElementList(inline=true, name="item", required = false)
	public List<NewsItem> items;
	/**
	 * Groups are also inline, so item lists can appear both here and under each group in one feed.
	 */
	@ElementList(inline=true, name="group", required = false)
	public List<Group> groups;
	
	/**
	 * Each repeated audio element becomes one string, kept in document order.
	 */
	@ElementList(entry="audio", inline=true, required = false)
	public ArrayList<String> audio;
	@Element(name="video", required = false)
	public String video;
	
	@Element(name="interview", required = false)
	public String interview;
	
	@Element(name="namelist", required = false)
	public String namelist;
	
	@Element(name="profile_photo", required = false)
	public String profile_photo;
	
	@Element(name="profile_photo_thumbnail", required = false)
	public String profile_photo_thumbnail;
	
	@Element(name="soha_photo", required = false)
	public String soha_photo;
	
	@Element(name="soha_photo_description", required = false)
	public String soha_photo_description;
	
	@Element(name="soha_photo_thumbnail", required = false) public String soha_photo_thumbnail;
	
	/**
	 * Package-private, unlike its neighbours, so only classes in this package can read it
	 * directly.
	 */
	@Element(name="pubDate", required = false) String pubDate;
	@Element(name="docs", required = false) public String docs;
	@Element(name="webMaster", required = false) public String webMaster;
	@Element(name="language", required = false) public String language;
	@Element(name="generator", required = false) public String generator;
	@Element(name="image", required = false) public String image;
}
