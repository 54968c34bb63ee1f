/*
 * Root of an RSS document, holding a required version attribute and a single required channel
 * element.
 */
package rthk.prime.node;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "rss")
public class RSS {
	@Attribute(name = "version")
	public String version;
	
	@Element(name = "channel")
	public Channel channel;
}
