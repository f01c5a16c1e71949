// Small stand-in for the grace HTTP client, over OkHttp.
package com.yy.grace;

public final class MultipartBody extends RequestBody {
    public static final MediaType FORM = new MediaType(okhttp3.MultipartBody.FORM);

    private MultipartBody(okhttp3.RequestBody body) {
        super(body);
    }

    public static final class Builder {
        private final okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder();
        private MediaType type = MultipartBody.FORM;
        private int parts;

        public Builder setType(MediaType type) {
            this.type = type;
            builder.setType(type.type);
            return this;
        }

        public Builder addPart(Part part) {
            builder.addPart(part.part);
            parts++;
            return this;
        }

        /**
         * With no parts the body is empty.
         */
        public MultipartBody build() {
            return new MultipartBody(parts == 0 ? okhttp3.RequestBody.create(new byte[0], type.type) : builder.build());
        }
    }

    public static final class Part {
        final okhttp3.MultipartBody.Part part;

        private Part(okhttp3.MultipartBody.Part part) {
            this.part = part;
        }

        public static Part createFormData(String name, String value) {
            return new Part(okhttp3.MultipartBody.Part.createFormData(name, value));
        }

        public static Part createFormData(String name, String fileName, RequestBody body) {
            return new Part(okhttp3.MultipartBody.Part.createFormData(name, fileName, body.body));
        }
    }
}
