package com.naver.glink.android.sdk.model;

import android.content.Context;
import android.view.View;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * Base of the models and events: JSON form through Gson, and equality by that form. Views and
 * contexts held by a model (a tab's fragment) and fields marked {@code @Expose(serialize = false)}
 * are left out of the JSON.
 */
public class BaseModel {

    public static final Gson GSON = new GsonBuilder()
            .addSerializationExclusionStrategy(new Skip(true))
            .addDeserializationExclusionStrategy(new Skip(false))
            .create();

    public String toJsonString() {
        return GSON.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o != null && o.getClass() == getClass() && toJsonString().equals(((BaseModel) o).toJsonString());
    }

    @Override
    public int hashCode() {
        return toJsonString().hashCode();
    }

    private static class Skip implements ExclusionStrategy {
        private final boolean serializing;

        Skip(boolean serializing) {
            this.serializing = serializing;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            Expose expose = f.getAnnotation(Expose.class);
            return expose != null && !(serializing ? expose.serialize() : expose.deserialize());
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return View.class.isAssignableFrom(clazz) || Context.class.isAssignableFrom(clazz);
        }
    }
}
