/* Plain stand-in for the Adx (com.adxcorp) SDK, which ships these com.mopub.nativeads classes: not the real SDK. */
package com.mopub.nativeads;

/** Which views of an ad layout take the title and the images. */
public class ViewBinder {
    final int layoutId;
    final int titleId;
    final int iconImageId;
    final int mainImageId;
    final int privacyInformationIconImageId;

    ViewBinder(Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.iconImageId = builder.iconImageId;
        this.mainImageId = builder.mainImageId;
        this.privacyInformationIconImageId = builder.privacyInformationIconImageId;
    }

    /**
     * This Builder sets only the layout, title and image ids, unlike MoPub's ViewBinder.Builder,
     * which also offers textId, callToActionId and addExtra.
     */
    public static class Builder {
        private final int layoutId;
        private int titleId;
        private int iconImageId;
        private int mainImageId;
        private int privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) {
            this.titleId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            this.iconImageId = id;
            return this;
        }

        public Builder mainImageId(int id) {
            this.mainImageId = id;
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            this.privacyInformationIconImageId = id;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
