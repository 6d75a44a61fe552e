/*
 * Turns a cached model and its ModelType into a message built with nested builders, filling in the
 * model id, the CLOUD constant, the model name and the mapped type.
 */
package app.mlmodel;

import com.google.android.gms.internal.firebase_ml.zznq;
import com.google.android.gms.internal.firebase_ml.zzxh;

import cloudmodel.SharedCacheBase;

public final class ModelRequestFactory {

    public static zznq.zzam buildRequest(SharedCacheBase model, ModelType modelType) {
        String modelName = model.getName();
        zznq.zzal.zza protoType = modelType.toProtoType();

        // A null model name is set as an empty string.
        return (zznq.zzam) (zzxh) zznq.zzam.zzmv().zza(
                zznq.zzal.zzmt()
                        .zzbf(model.getId())
                        .zzb(zznq.zzal.zzc.CLOUD)
                        .zzbh(modelName == null ? "" : modelName)
                        .zzd(protoType)).zzvn();
    }
}
