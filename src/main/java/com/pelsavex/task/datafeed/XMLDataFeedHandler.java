package com.pelsavex.task.datafeed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public abstract class XMLDataFeedHandler<Entity> extends DataFeedHandler<Entity> {

	private static Serializer serializer = new Persister();
	
	/**
	 * Strips the rss wrapper and renames prefixed tags, itunes:x to itunesx and dc:creator to
	 * dccreator, so the target class binds them without namespaces.
	 */
	@Override
	protected Entity doDeserializeObject(Class targetClass, InputStream inputStream) throws Exception {
		
		// Build a pure XML String
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder total = new StringBuilder();
		String line;
		// readLine drops line breaks, so a space takes the place of each, as XML whitespace.
		while ((line = reader.readLine()) != null) {
		    total.append(line).append(' ');
		}
		
		// Deserialize XML into object
		return (Entity) serializer.read(targetClass,
				total.toString()
				.replaceFirst("<rss.*?>", "")
				.replaceFirst("</rss>", "")
				.replaceAll("itunes:", "itunes")
				.replaceAll("dc:creator", "dccreator")
				.replaceAll(">;", ">"));
		
	}

}
