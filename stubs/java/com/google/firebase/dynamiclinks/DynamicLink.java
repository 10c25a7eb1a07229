/*
 * Stand-in for Firebase's DynamicLink (a Google service that can't be had here): the link is
 * https://<domain>/?link=<deep link> followed by each parameter that was set, named after its
 * group and its setter.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicLink {
    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private String domain;
        private Uri link;
        private Uri longLink;
        private final List<Parameters<?>> parameters = new ArrayList<>();

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Builder setAndroidParameters(Parameters<?> group) {
            parameters.add(group);
            return this;
        }

        public Builder setIosParameters(Parameters<?> group) {
            parameters.add(group);
            return this;
        }

        public Builder setGoogleAnalyticsParameters(Parameters<?> group) {
            parameters.add(group);
            return this;
        }

        public Builder setItunesConnectAnalyticsParameters(Parameters<?> group) {
            parameters.add(group);
            return this;
        }

        public Builder setSocialMetaTagParameters(Parameters<?> group) {
            parameters.add(group);
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder uri = new Uri.Builder().scheme("https").authority(domain).path("/")
                    .appendQueryParameter("link", link.toString());
            for (Parameters<?> group : parameters) {
                for (Map.Entry<String, String> value : group.values.entrySet()) {
                    uri.appendQueryParameter(value.getKey(), value.getValue());
                }
            }
            return new DynamicLink(uri.build());
        }

        /**
         * Firebase asks its service to shorten the link and finishes the task later. This stub
         * ignores suffix and every other builder field. It returns an already finished task
         * holding whatever setLongLink was given, or null if setLongLink was never called.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            return new Task<>(new ShortDynamicLink(longLink), null);
        }
    }

    /** One group of parameters; its builder is the group itself. */
    public static class Parameters<B extends Parameters<B>> {
        private final String group;
        private final Map<String, String> values = new LinkedHashMap<>();

        Parameters(String group) {
            this.group = group;
        }

        @SuppressWarnings("unchecked")
        B put(String name, Object value) {
            // Keys come out as group_name, for example android_package, unlike Firebase's long
            // links, which use short keys such as apn and ibi.
            values.put(group + "_" + name, String.valueOf(value));
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B build() {
            return (B) this;
        }
    }

    public static class AndroidParameters {
        public static class Builder extends Parameters<Builder> {
            public Builder(String packageName) {
                super("android");
                put("package", packageName);
            }

            public Builder setMinimumVersion(int version) {
                return put("minimumVersion", version);
            }

            public Builder setFallbackUrl(Uri url) {
                return put("fallbackUrl", url);
            }
        }
    }

    public static class IosParameters {
        public static class Builder extends Parameters<Builder> {
            public Builder(String bundleId) {
                super("ios");
                put("bundleId", bundleId);
            }

            public Builder setAppStoreId(String id) {
                return put("appStoreId", id);
            }

            public Builder setMinimumVersion(String version) {
                return put("minimumVersion", version);
            }

            public Builder setFallbackUrl(Uri url) {
                return put("fallbackUrl", url);
            }
        }
    }

    public static class GoogleAnalyticsParameters {
        public static class Builder extends Parameters<Builder> {
            public Builder() {
                super("analytics");
            }

            public Builder setSource(String source) {
                return put("source", source);
            }

            public Builder setMedium(String medium) {
                return put("medium", medium);
            }

            public Builder setCampaign(String campaign) {
                return put("campaign", campaign);
            }
        }
    }

    public static class ItunesConnectAnalyticsParameters {
        public static class Builder extends Parameters<Builder> {
            public Builder() {
                super("itunes");
            }

            public Builder setProviderToken(String token) {
                return put("providerToken", token);
            }

            public Builder setCampaignToken(String token) {
                return put("campaignToken", token);
            }
        }
    }

    public static class SocialMetaTagParameters {
        public static class Builder extends Parameters<Builder> {
            public Builder() {
                super("social");
            }

            public Builder setTitle(String title) {
                return put("title", title);
            }

            public Builder setDescription(String description) {
                return put("description", description);
            }

            public Builder setImageUrl(Uri url) {
                return put("imageUrl", url);
            }
        }
    }
}
