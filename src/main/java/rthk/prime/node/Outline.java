/*
 * Maps one outline entry from attributes alone. Title, type, version and xmlUrl are required, so
 * an entry missing any of them fails the parse. Thumbnail is optional.
 */
package rthk.prime.node;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "outline")
public class Outline {
	@Attribute(name = "title")
	public String title;
	@Attribute(name = "thumbnail", required = false)
	public String thumbnail;
	@Attribute(name = "type")
	public String type;
	@Attribute(name = "version")
	public String version;
	@Attribute(name = "xmlUrl")
	public String xmlUrl;
}
