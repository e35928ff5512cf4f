/*
 * Stand-in for Google Play Services' periodic task: the service and tag that the scheduler
 * stand-in starts; the other settings are taken and not used.
 */
package com.google.android.gms.gcm;

public class PeriodicTask {

    final Class<?> service;
    final String tag;

    private PeriodicTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
    }

    public static class Builder {

        private Class<?> service;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int network) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        /**
         * Unlike Play Services, builds without service, tag or period set.
         */
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
