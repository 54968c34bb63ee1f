/*
 * Maps a categories element, collecting any repeated catname children as plain strings.
 */
package rthk.prime.node;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "categories", strict = true)
public class Categories {
	@ElementList(entry = "catname", inline = true, required = false)
	public List<String> catnames;
}
