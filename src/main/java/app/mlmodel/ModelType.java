/*
 * Lists model kinds; toProtoType maps each one to a constant of the library's model-type enum.
 */
package app.mlmodel;

import com.google.android.gms.internal.firebase_ml.zznq;

public enum ModelType {
    UNKNOWN,
    BASE,
    AUTOML,
    CUSTOM,
    TRANSLATE;

    /**
     * Matches the exact constant name, so "Custom" or an unknown name throws
     * IllegalArgumentException.
     */
    public static ModelType fromName(String name) {
        return ModelType.valueOf(ModelType.class, name);
    }

    public final zznq.zzal.zza toProtoType() {
        switch (this) {
            case TRANSLATE:
                return zznq.zzal.zza.BASE_TRANSLATE;
            case CUSTOM:
                return zznq.zzal.zza.CUSTOM;
            case AUTOML:
                return zznq.zzal.zza.AUTOML_IMAGE_LABELING;
            // BASE and UNKNOWN both map to TYPE_UNKNOWN.
            case BASE:
            default:
                return zznq.zzal.zza.TYPE_UNKNOWN;
        }
    }
}
