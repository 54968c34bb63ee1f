/*
 * Maps an OPML document: the required version attribute, the title inside head, and the outline
 * entries inside body. The head and body elements are reached through @Path, so they need no
 * classes of their own.
 */
package rthk.prime.node;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "opml")
public class Opml {
	@Attribute(name = "version")
	public String version;
	
	@ElementList(inline = true, name = "outline")
	@Path("body")
	public List<Outline> outline;
	
	@Element(name = "title")
	@Path("head")
	public String title;
}
