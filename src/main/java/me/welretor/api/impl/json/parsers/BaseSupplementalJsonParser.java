/*
 * Parses responses carrying a main and a supplemental payload, binding the whole body with the v2
 * Gson configuration into the given SupplementalApiResponse Type.
 */
package me.welretor.api.impl.json.parsers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import me.welretor.api.impl.base.SupplementalApiResponse;
import me.welretor.api.services.ISupplementalResponseParser;

public abstract class BaseSupplementalJsonParser<V,S> extends BaseParser implements ISupplementalResponseParser<V,S> {

	protected SupplementalApiResponse<V,S> parseJson(InputStream instream, Type type) {
		return gsonV2.fromJson(new InputStreamReader(instream), type);
	}

}
