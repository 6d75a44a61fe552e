package app.region;

import app.region.api.ApiResponse;
import app.region.api.GetRegionsBody;
import app.region.api.RegionMetaDataBody;
import app.region.api.RegionMetaResponse;
import app.region.api.RegionRegistrationsBody;
import app.region.api.RegionSelectionBody;
import app.region.api.RegionsResponse;
import app.region.api.RegistrationEmailsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The global region service (https://api-global.example/api/): which regions there are and their
 * domains, where an identifier is registered, and per-region figures for a user's identifiers.
 */
public interface DeviceHelper {
    @POST("v02/get-regions")
    Call<RegionsResponse> getRegions(@Body GetRegionsBody body);

    @POST("v02/select-region")
    Call<RegistrationEmailsResponse> selectRegion(@Body RegionSelectionBody body);

    @POST("v02/register-regions")
    Call<ApiResponse> registerRegions(@Body RegionRegistrationsBody body);

    @POST("v02/get-region-meta")
    Call<RegionMetaResponse> getRegionMeta(@Body RegionMetaDataBody body);
}
