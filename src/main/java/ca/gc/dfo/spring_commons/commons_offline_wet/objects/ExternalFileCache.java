package ca.gc.dfo.spring_commons.commons_offline_wet.objects;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A template resource fetched once by CacheController, kept in memory with its content type.
 */
@Getter
@AllArgsConstructor
public class ExternalFileCache {

	private final String path;
	private final String contentType;
	private final byte[] fileData;
}
