package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads an image property's value into a drawable through the resolver, which keeps the image's
 * URI: the value is an envelope naming its kind (see JsonKeyedParser), or a bare URI string
 * whose kind is the item's value type.
 */
class Decoder extends JsonKeyedParser<Drawable> {
    // The one kind of image value: its URI (a URL, a data URI or an image the editor holds).
    static final String uriType = "uri";

    private final DrawableUriResolver resolver;
    private final Map<String, Converter<?, ? extends Drawable>> byType;

    private Decoder(DrawableUriResolver resolver, Map<String, Converter<?, ? extends Drawable>> byType) {
        super(byType);
        this.resolver = resolver;
        this.byType = byType;
    }

    static Decoder create(final DrawableUriResolver resolver) {
        Converter<String, Drawable> uris = new Converter<String, Drawable>() {
            @Override
            public Drawable convert(String from) {
                try {
                    return resolver.toDrawable(new URI(from));
                } catch (URISyntaxException e) {
                    throw new ConfigException(e);
                }
            }

            @Override
            public String convertBack(Drawable from) {
                return resolver.toUri(from).toString();
            }

            @Override
            public Class<String> getSourceType() {
                return String.class;
            }

            @Override
            public Class<Drawable> getTargetType() {
                return Drawable.class;
            }
        };
        return new Decoder(resolver, Collections.<String, Converter<?, ? extends Drawable>>singletonMap(uriType, uris));
    }

    // The converter of a bare value of the type, or null.
    Converter<?, ? extends Drawable> converterFor(String valueType) {
        return byType.get(valueType);
    }

    @Override
    public JSONObject convertBack(Drawable value) throws JSONException {
        return buildEnvelope(uriType, resolver.toUri(value).toString());
    }
}
