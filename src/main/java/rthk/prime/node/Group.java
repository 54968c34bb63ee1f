/*
 * Maps a group element: an optional id and title, plus its own inline run of item elements parsed
 * as NewsItem.
 */
package rthk.prime.node;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Group {
	@Element(name="group_id", required = false) public String group_id;
	@Element(name="group_title", required = false) public String group_title;
	@ElementList(inline=true, name="item", required = false) public List<NewsItem> items; 
}
