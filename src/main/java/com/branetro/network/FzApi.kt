/*
 * Declares the HTTP contract the app uses to reach its backend, as a Retrofit service interface
 * whose generated proxy turns each method into a request against the configured base URL. Methods
 * come in three calling styles: ones returning Call, which the caller must execute or enqueue;
 * ones returning an RxJava Single of the full Response; and suspend functions returning Result,
 * which depend on a call adapter registered on the Retrofit instance because Retrofit does not
 * build Result itself. The auth endpoints issue tokens, and every other endpoint is addressed by
 * zone, device, user or notification ids placed in the path.
 */
package com.branetro.network

import com.branetro.network.model.AccountCreationV2RequestDto
import com.branetro.network.model.AccountCreationV2ResponseDto
import com.branetro.network.model.ActivateManagedDeviceRequest
import com.branetro.network.model.ActivateManagedDeviceResponse
import com.branetro.network.model.AssociatedUsersResponseDto
import com.branetro.network.model.BorrowDeviceRequest
import com.branetro.network.model.BorrowRequestDto
import com.branetro.network.model.BulkRemoveRequest
import com.branetro.network.model.ClaimStudentsRequestDto
import com.branetro.network.model.CreateNotificationSettingRequest
import com.branetro.network.model.CreateUserManagementInvitationRequestDto
import com.branetro.network.model.CreateUserRequest
import com.branetro.network.model.CurrentUser
import com.branetro.network.model.DeviceAssignmentRequestDto
import com.branetro.network.model.DeviceDetailsDto
import com.branetro.network.model.DeviceLocationEventsResponse
import com.branetro.network.model.DeviceUpdateRequestDto
import com.branetro.network.model.EnrollableUsers
import com.branetro.network.model.FeatureClientTypeDto
import com.branetro.network.model.GenerateDeviceTokenRequestDto
import com.branetro.network.model.GenerateSsoRequest
import com.branetro.network.model.GenerateSsoResponse
import com.branetro.network.model.GuestDetails
import com.branetro.network.model.LocationEventsDto
import com.branetro.network.model.MemberGuestDto
import com.branetro.network.model.MobileZoneFilteringRequestDto
import com.branetro.network.model.NotificationDetailsDto
import com.branetro.network.model.NotificationSettingOptionsResponse
import com.branetro.network.model.NotificationSummaryDto
import com.branetro.network.model.ProductsDto
import com.branetro.network.model.PushNotificationTokenUpdateRequest
import com.branetro.network.model.ReissueTempActivationRequest
import com.branetro.network.model.RequestLocationsUpdateDto
import com.branetro.network.model.ResetPasswordRequest
import com.branetro.network.model.RoutineOverrideAccessRequestDto
import com.branetro.network.model.RoutineOverrideRequest
import com.branetro.network.model.SnapshotsReportingDto
import com.branetro.network.model.SubscriptionDto
import com.branetro.network.model.TimeZones
import com.branetro.network.model.TokenDto
import com.branetro.network.model.UpdateDeviceLevelFilteringDto
import com.branetro.network.model.UpdateGroupProfileRequest
import com.branetro.network.model.UpdatePasswordRequest
import com.branetro.network.model.UpdatePinRequest
import com.branetro.network.model.UpdateUserManagementInvitationRequestDto
import com.branetro.network.model.UrlAccessRequest
import com.branetro.network.model.UserDetailDto
import com.branetro.network.model.UserDetails
import com.branetro.network.model.UserDto
import com.branetro.network.model.UserManagementInvitationResponseDto
import com.branetro.network.model.UserRoutineOverrideDto
import com.branetro.network.model.UsernameAvailabilityRequestDto
import com.branetro.network.model.UsernameAvailabilityResponseDto
import com.branetro.network.model.UsersDto
import com.branetro.network.model.UuidDto
import com.branetro.network.model.VerificationAttemptRequestDto
import com.branetro.network.model.VerificationStatusResponseDto
import com.branetro.network.model.VerifyPurchaseDto
import com.branetro.network.model.VerifyZoneAdminPinRequestDto
import com.branetro.network.model.VerifyZoneAdminPinResponseDto
import com.branetro.network.model.WebUrls
import com.branetro.network.model.ZoneAgeGroupProfileDto
import com.branetro.network.model.ZoneDeviceDetailsDto
import com.branetro.network.model.ZoneDevicesDto
import com.branetro.network.model.ZoneFeatureTogglesResponseDto
import com.branetro.network.model.ZoneScpEnabledDto
import com.branetro.network.model.ZoneUsageTrackingSettingsRequestDto
import com.branetro.network.model.ZoneUsageTrackingSettingsResponseDto
import com.branetro.network.model.ZoneUserDetailsDto
import com.branetro.network.model.ZoneUserDetailsResponseDto

import io.reactivex.Single

import org.joda.time.DateTime

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface FzApi {

    // Auth
    @FormUrlEncoded
    @POST("auth/v1/token")
    fun authToken(
        @Field("grant_type") grantType: String,
        @Field("refresh_token") refreshToken: String
    ): Call<TokenDto>

    /**
     * Overload of the refresh-token call that posts to the same token endpoint but sends username,
     * password, scope and client description as form fields. These follow the OAuth 2 form
     * convention, so the grant_type passed must match the set of fields supplied.
     */
    @FormUrlEncoded
    @POST("auth/v1/token")
    fun authToken(
        @Field("grant_type") grantType: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("scope") scope: String,
        @Field("client_description") clientDesc: String
    ): Call<TokenDto>

    /**
     * Sends only the refresh token as a form field. The Void body means the caller learns the
     * outcome from the HTTP status alone.
     */
    @FormUrlEncoded
    @POST("auth/v1/invalidate-refresh-token")
    fun invalidateRefreshToken(
        @Field("refresh_token") refreshToken: String
    ): Call<Void>

    /**
     * The request DTO is serialized as the body by whichever converter the Retrofit instance
     * registers. The SSO token comes back in the response DTO.
     */
    @POST("auth/v1/generate-sso-token")
    fun generateSsoToken(
        @Body request: GenerateSsoRequest
    ): Call<GenerateSsoResponse>

    /**
     * The availability answer is read from the response DTO rather than inferred from the status
     * code.
     */
    @POST("auth/v1/actions/check-username-availability")
    suspend fun checkUsernameAvailability(
        @Body request: UsernameAvailabilityRequestDto
    ): Result<UsernameAvailabilityResponseDto>

    /**
     * Takes no arguments, so the server can identify the user only from what the HTTP client
     * attaches to the request.
     */
    @GET("auth/v1/current-user")
    fun getCurrentUser(): Call<CurrentUser>

    /**
     * PUT with the request DTO as body. Result<Void> carries no payload, so success or failure is
     * the only information returned.
     */
    @PUT("auth/v1/update-password")
    suspend fun updatePassword(
        @Body request: UpdatePasswordRequest
    ): Result<Void>

    /**
     * Same shape as updatePassword but sent as a POST. Nothing is read back beyond success or
     * failure.
     */
    @POST("auth/v1/reset-password")
    suspend fun resetPassword(
        @Body request: ResetPasswordRequest
    ): Result<Void>

    /**
     * Call-style method, so the caller chooses whether to block or enqueue. The pin check result
     * is read from the response DTO.
     */
    @POST("auth/v1/actions/verify-zone-admin-pin")
    fun verifyZoneAdminPin(
        @Body request: VerifyZoneAdminPinRequestDto
    ): Call<VerifyZoneAdminPinResponseDto>

    // Account
    @POST("accounts/v1/actions/reissue-temp-activation")
    fun reissueTempActivation(@Body request: ReissueTempActivationRequest): Call<Void>

    /**
     * Returns the whole retrofit2.Response, so with the RxJava adapter a non-2xx status is emitted
     * as a normal value that the caller must check with isSuccessful. Network failures still
     * arrive as errors. The Unit body type means only the status matters.
     */
    @POST("accounts/v2/{zoneId}/payments/google")
    fun verifyPurchase(
        @Path("zoneId") zoneId: String,
        @Body request: VerifyPurchaseDto
    ): Single<retrofit2.Response<Unit>>

    /**
     * Also wraps the full Response, so body() is null when the status is not successful and must
     * be checked first. storeFrontId is non-null and is therefore always sent as a query
     * parameter.
     */
    @GET("accounts/v2/{zoneId}/catalog")
    fun getInAppProducts(
        @Path("zoneId") zoneId: String,
        @Query("storeFrontId") storeFrontId: String
    ): Single<retrofit2.Response<ProductsDto>>

    /**
     * The status read here pairs with verifyAccount, which submits an attempt, and
     * requestNewVerificationCode, which renews the code.
     */
    @GET("accounts/v2/verification-status")
    suspend fun getAccountVerificationStatus(): Result<VerificationStatusResponseDto>

    /**
     * A verification attempt is posted in the body. Success returns Unit, so any new status has to
     * be read with getAccountVerificationStatus.
     */
    @POST("accounts/v2/verify")
    suspend fun verifyAccount(@Body request: VerificationAttemptRequestDto): Result<Unit>

    @PUT("accounts/v2/actions/renew-verification-code")
    suspend fun requestNewVerificationCode(): Result<Unit>

    /**
     * Call-style account creation. The created account's details come back in the v2 response DTO.
     */
    @POST("accounts/v2")
    fun createAccount(
        @Body request: AccountCreationV2RequestDto
    ): Call<AccountCreationV2ResponseDto>

    /**
     * Both values are non-null, so both are always sent, and the guardian email travels in the URL
     * query rather than in a body.
     */
    @GET("users/v2/guardian-associations")
    suspend fun getAssociatedUsers(
        @Query("guardianEmail") guardianEmail: String,
        @Query("country") country: String
    ): Result<AssociatedUsersResponseDto>

    /**
     * Posts the claim request for the zone named in the path. No data comes back, so any updated
     * user list has to be fetched separately.
     */
    @POST("zones/v2/{zoneId}/claim-students")
    suspend fun claimUsers(
        @Path("zoneId") zoneId: String,
        @Body request: ClaimStudentsRequestDto
    ): Result<Unit>

    // Devices
    @POST("devices/v1/{deviceId}/actions/disown")
    suspend fun disownDevice(
        @Path("deviceId") deviceId: String
    ): Result<Unit>

    /**
     * The borrow details go in the body and the device id in the path. Only success or failure is
     * returned.
     */
    @POST("devices/v1/{deviceId}/actions/borrow")
    suspend fun borrowDevice(
        @Path("deviceId") deviceId: String,
        @Body body: BorrowDeviceRequest
    ): Result<Unit>

    @POST("devices/v1/{deviceId}/actions/end-borrow")
    suspend fun endDeviceBorrow(
        @Path("deviceId") deviceId: String,
        @Body body: String = "{}"
    ): Result<Unit>

    /**
     * All eight include flags are non-null Booleans, so each is always sent as true or false.
     * Callers state explicitly which parts of the device details they want.
     */
    @GET("devices/v2/{deviceId}/details")
    fun getDeviceDetails(
        @Path("deviceId") deviceId: String,
        @Query("includeOwner") includeOwner: Boolean,
        @Query("includeUser") includeUser: Boolean,
        @Query("includeAccessType") includeAccessType: Boolean,
        @Query("includeProfileImage") includeProfileImage: Boolean,
        @Query("includeDayType") includeDayType: Boolean,
        @Query("includeConsequences") includeConsequences: Boolean,
        @Query("includeProtectionSettings") includeProtectionSettings: Boolean,
        @Query("includeAlerts") includeAlerts: Boolean,
    ): Call<DeviceDetailsDto>

    /**
     * Returns the updated DeviceDetailsDto, so the caller can refresh its state from the reply
     * without a second GET.
     */
    @PUT("devices/v2/{deviceId}")
    suspend fun updateDeviceDetails(
        @Path("deviceId") deviceId: String,
        @Body request: DeviceUpdateRequestDto,
    ): Result<DeviceDetailsDto>

    /**
     * Every parameter is nullable, and a null one is simply left out of the URL. deviceIds is a
     * single query value, so several ids must be combined by the caller into one string. DateTime
     * falls back to Joda's ISO-8601 toString text when no converter handles it.
     */
    @GET("devices/v2/locations")
    fun getDeviceLocations(
        @Query("zoneId") zoneId: String?,
        @Query("deviceIds") deviceIds: String?,
        @Query("startTime") startTime: DateTime?,
        @Query("endTime") endTime: DateTime?,
    ): Call<DeviceLocationEventsResponse>

    /**
     * No body is declared, so Retrofit sends an empty POST body. Only success or failure comes
     * back.
     */
    @POST("devices/v1/{deviceId}/actions/remove-mobile-zone")
    suspend fun removeMobileZone(
        @Path("deviceId") deviceId: String
    ): Result<Unit>

    // Devices v2
    @GET("devices/v2/{deviceId}/details")
    suspend fun getDeviceAccessType(
        @Path("deviceId") deviceId: String,
        @Query("includeOwner") includeOwner: Boolean = false,
        @Query("includeUser") includeUser: Boolean = true,
        @Query("includeAccessType") includeAccessType: Boolean = true,
        @Query("includeProfileImage") includeProfileImage: Boolean = false,
        @Query("includeDayType") includeDayType: Boolean = false,
        @Query("includeConsequences") includeConsequences: Boolean = false,
        @Query("includeProtectionSettings") includeProtectionSettings: Boolean = true,
        @Query("includeAlerts") includeAlerts: Boolean = false,
    ): Result<DeviceDetailsDto>

    /**
     * Returns the same response type as generateDeviceToken, so one parser handles both replies.
     */
    @POST("devices/v2/managed")
    fun activateManagedDevice(@Body request: ActivateManagedDeviceRequest): Call<ActivateManagedDeviceResponse>

    /**
     * Both parameters are nullable and dropped when null. For example, passing (null, 20) sends
     * only maxResults=20.
     */
    @GET("devices/v2/enrollable-users")
    fun getEnrollableUsers(@Query("query") query: String?, @Query("maxResults") maxResults: Int?): Call<EnrollableUsers>

    /**
     * Shares ActivateManagedDeviceResponse with activateManagedDevice but starts from a
     * token-generation request instead.
     */
    @POST("devices/v2/managed/actions/generate-device-token")
    fun generateDeviceToken(@Body request: GenerateDeviceTokenRequestDto): Call<ActivateManagedDeviceResponse>

    /**
     * The same DTO type is used for the request and the reply, so the returned value can replace
     * the caller's copy directly.
     */
    @PUT("devices/v2/managed/{deviceId}/device-level-filtering")
    suspend fun updateDeviceLevelFiltering(
        @Path("deviceId") deviceId: String,
        @Body request: UpdateDeviceLevelFilteringDto
    ): Result<UpdateDeviceLevelFilteringDto>

    /**
     * Only asks the server for fresh positions and returns Unit. getDeviceLocations is the call
     * that reads locations.
     */
    @POST("devices/v2/locations/actions/request-update")
    suspend fun requestLocationsUpdate(@Body request: RequestLocationsUpdateDto): Result<Unit>

    // Miscellaneous
    @GET("misc/config/v1/web-urls")
    fun getWebUrls(@Query("zoneId") zoneId: String?): Call<WebUrls>

    /**
     * Takes no parameters and returns the full TimeZones DTO through a Call.
     */
    @GET("misc/timezones/v1")
    fun timeZones(): Call<TimeZones>

    /**
     * client is an enum DTO, sent as a query string through the string converter or toString.
     * zoneId is non-null and always sent.
     */
    @GET("misc/config/v1/feature-toggles")
    suspend fun getZoneFeatureToggles(
        @Query("zoneId") zoneId: String,
        @Query("client") client: FeatureClientTypeDto,
    ): Result<ZoneFeatureTogglesResponseDto>

    // Notifications
    @GET("notifications/v1")
    suspend fun getNotifications(@Query("zoneId") zoneId: String): Result<List<NotificationSummaryDto>>

    /**
     * The ids to remove travel in the request body. Nothing is returned beyond success or failure.
     */
    @POST("notifications/v1/bulk-remove")
    suspend fun bulkRemove(@Body request: BulkRemoveRequest): Result<Unit>

    /**
     * Each detail endpoint below returns a different NotificationDetailsDto subtype. The caller
     * must pick the endpoint that matches the notification's kind, and the body is decoded into
     * that concrete subtype.
     */
    @GET("notifications/v1/url-access-request/{notificationId}")
    suspend fun getUrlAccessRequest(@Path("notificationId") id: String)
    : Result<NotificationDetailsDto.UrlAccessRequestNotificationDto>

    /**
     * Same pattern as getUrlAccessRequest, decoded into the hazardous-app subtype.
     */
    @GET("notifications/v1/hazard-app-installed/{notificationId}")
    suspend fun getHazardAppInstalled(@Path("notificationId") id: String)
    : Result<NotificationDetailsDto.HazardousAppNotificationDto>

    /**
     * Same pattern, decoded into the access-point network subtype.
     */
    @GET("notifications/v1/access-point-network/{notificationId}")
    suspend fun getAccessPointNotification(@Path("notificationId") id: String)
    : Result<NotificationDetailsDto.AccessPointNetworkNotificationDetailsDto>

    /**
     * Same pattern, decoded into the Default subtype.
     */
    @GET("notifications/v1/default/{notificationId}")
    suspend fun getDefaultNotification(@Path("notificationId") id: String)
    : Result<NotificationDetailsDto.Default>

    /**
     * Here the notification id is sent as a query parameter, whereas the detail endpoints above
     * place it in the path.
     */
    @GET("notifications/v1/setting-options")
    suspend fun getSettingsOptions(@Query("notificationId") id: String)
    : Result<NotificationSettingOptionsResponse>

    /**
     * zoneId and applyToCurrent go in the query string while the setting itself goes in the body.
     * Both query values are non-null, so both are always sent.
     */
    @POST("notifications/v1/settings")
    suspend fun createNotificationSetting(
        @Query("zoneId") zoneId: String,
        @Query("applyToCurrent") applyToCurrent: Boolean,
        @Body request: CreateNotificationSettingRequest,
    ): Result<Unit>

    /**
     * Posted to the notifications service, with the reply body discarded through Void.
     */
    @POST("notifications/v1/borrow-request")
    fun borrowRequest(@Body request: BorrowRequestDto): Call<Void>

    /**
     * Same shape as borrowRequest, carrying a routine-override access request instead.
     */
    @POST("notifications/v1/routine-override-access-request")
    fun routineOverrideAccessRequest(@Body request: RoutineOverrideAccessRequestDto): Call<Void>

    // Users
    @GET("users/v1/{userId}/management-invitations/shared")
    suspend fun getSharedOpenManagementInvitations(
        @Path("userId") userId: String,
    ): Result<List<UserManagementInvitationResponseDto>>

    /**
     * Two path ids are needed: the owning userId first and then the invitation id. The reply is
     * the updated invitation.
     */
    @PUT("users/v1/{userId}/management-invitations/{id}")
    suspend fun updateSharedUserManagementInvitation(
        @Path("userId") userId: String,
        @Path("id") id: String,
        @Body body: UpdateUserManagementInvitationRequestDto
    ): Result<UserManagementInvitationResponseDto>

    /**
     * Posts to the same shared path that the GET reads. The created invitation comes back in the
     * reply.
     */
    @POST("users/v1/{userId}/management-invitations/shared")
    suspend fun createSharedUserManagementInvitation(
        @Path("userId") userId: String,
        @Body body: CreateUserManagementInvitationRequestDto
    ): Result<UserManagementInvitationResponseDto>

    /**
     * The zone id travels inside the UuidDto body, not in the path.
     */
    @PUT("users/v1/{userId}/active-zone")
    suspend fun setActiveFilteringZone(
        @Path("userId") userId: String,
        @Body request: UuidDto
    ): Result<Unit>

    /**
     * Addressed by zone and user ids together, unlike updateUser, which addresses the user alone.
     */
    @DELETE("zones/v1/{zoneId}/users/{userId}")
    suspend fun deleteSharedUser(
        @Path("zoneId") zoneId: String,
        @Path("userId") userId: String
    ): Result<Unit>

    /**
     * Sends the whole UserDto as the body. Nothing comes back, so fresh user data must be fetched
     * again.
     */
    @PUT("users/v1/{userId}")
    suspend fun updateUser(
        @Path("userId") userId: String,
        @Body body: UserDto
    ): Result<Unit>

    /**
     * Issues a POST to the convert-to-guest action rather than an HTTP DELETE. No body is
     * declared, so Retrofit sends an empty one.
     */
    @POST("users/v1/{userId}/actions/convert-to-guest")
    suspend fun deleteUser(
        @Path("userId") userId: String,
    ): Result<Unit>

    /**
     * Returns the new user's UserDetailDto, so the caller gets the created record without another
     * lookup.
     */
    @POST("zones/v1/{zoneId}/users")
    fun createUser(
        @Path("zoneId") zoneId: String?,
        @Body body: CreateUserRequest
    ): Call<UserDetailDto>

    /**
     * The pin is scoped to a user within a zone, so both ids are required in the path.
     */
    @PUT("zones/v1/{zoneId}/users/{userId}/pin")
    suspend fun updatePin(
        @Path("zoneId") zoneId: String,
        @Path("userId") userId: String,
        @Body request: UpdatePinRequest
    ): Result<Unit>

    /**
     * Returns the zone's users as a UsersDto through a Call.
     */
    @GET("zones/v1/{zoneId}/users")
    fun getUsers(@Path("zoneId") zoneId: String): Call<UsersDto>

    /**
     * Uses the v1 route with three include flags. getZoneUsersDetails is the v2 route with twelve
     * flags.
     */
    @GET("zones/v1/{zoneId}/user-details")
    fun getUserDetails(
        @Path("zoneId") zoneId: String,
        @Query("includeSecurity") includeSecurity: Boolean,
        @Query("includeProfileImage") includeProfileImage: Boolean,
        @Query("includeFiltering") includeFiltering: Boolean
    ): Call<UserDetails>

    /**
     * Both paging values are non-null Ints and are always sent. The caller walks the list by
     * increasing pageNumber at a fixed pageSize.
     */
    @GET("zones/v1/{zoneId}/devices")
    fun getZoneDevices(
        @Path("zoneId") zoneId: String?,
        @Query("includeAlerts") includeAlerts: Boolean,
        @Query("pageNumber") pageNumber: Int,
        @Query("pageSize") pageSize: Int
    ): Call<ZoneDevicesDto>

    /**
     * Uses the same eight include flags as getDeviceDetails, but the route is scoped under a zone
     * and the reply is decoded into ZoneDeviceDetailsDto.
     */
    @GET("zones/v2/{zoneId}/devices/{deviceId}/details")
    fun getZoneDeviceDetails(
        @Path("zoneId") zoneId: String?,
        @Path("deviceId") deviceId: String?,
        @Query("includeOwner") includeOwner: Boolean,
        @Query("includeUser") includeUser: Boolean,
        @Query("includeAccessType") includeAccessType: Boolean,
        @Query("includeProfileImage") includeProfileImage: Boolean,
        @Query("includeDayType") includeDayType: Boolean,
        @Query("includeConsequences") includeConsequences: Boolean,
        @Query("includeProtectionSettings") includeProtectionSettings: Boolean,
        @Query("includeAlerts") includeAlerts: Boolean
    ): Call<ZoneDeviceDetailsDto>

    /**
     * Call-style twin of assignNewConnectedDevice on the same endpoint, with nullable parameters.
     */
    @POST("zones/v2/{zoneId}/devices/{deviceId}/action/assign-new-connected-device")
    fun assignNewDevice(
        @Path("zoneId") zoneId: String?,
        @Path("deviceId") deviceId: String?,
        @Body deviceAssignmentRequestDto: DeviceAssignmentRequestDto?
    ): Call<Void>

    /**
     * Suspend twin of assignNewDevice with non-null arguments, returning Result instead of
     * Call<Void>.
     */
    @POST("zones/v2/{zoneId}/devices/{deviceId}/action/assign-new-connected-device")
    suspend fun assignNewConnectedDevice(
        @Path("zoneId") zoneId: String,
        @Path("deviceId") deviceId: String,
        @Body deviceAssignmentRequestDto: DeviceAssignmentRequestDto
    ): Result<Unit>

    /**
     * The chosen profile is sent in the body for one user of the zone.
     */
    @PUT("zones/v1/{zoneId}/users/{userId}/group-profile")
    suspend fun updateGroupProfile(
        @Path("zoneId") zoneId: String,
        @Path("userId") userId: String,
        @Body request: UpdateGroupProfileRequest
    ): Result<Unit>

    /**
     * The body is decoded straight into a List with no wrapper DTO.
     */
    @GET("zones/v1/{zoneId}/group-profiles")
    fun getGroupProfiles(@Path("zoneId") zoneId: String): Call<List<ZoneAgeGroupProfileDto>>

    // Zones
    @GET("zones/v2/{zoneId}/user-details/{userId}")
    fun getZoneUserDetails(
        @Path("zoneId") zoneId: String?,
        @Path("userId") userId: String?,
        @Query("includeAuthority") includeAuthority: Boolean,
        @Query("includeProfileImage") includeProfileImage: Boolean,
        @Query("includeProtectionSettings") includeProtectionSettings: Boolean,
        @Query("includeAccessType") includeAccessType: Boolean,
        @Query("includeDayType") includeDayType: Boolean,
        @Query("includeGroupProfile") includeGroupProfile: Boolean,
        @Query("includeDevices") includeDevices: Boolean,
        @Query("includeOrganisations") includeOrganisations: Boolean,
        @Query("includeAlerts") includeAlerts: Boolean,
        @Query("includeConsequences") includeConsequences: Boolean,
        @Query("includeSharedZones") includeSharedZones: Boolean,
        @Query("includeManagedBy") includeManagedBy: Boolean
    ): Call<ZoneUserDetailsDto>

    /**
     * Takes the same twelve include flags as the single-user route but omits userId, returning
     * details for the whole zone in one response DTO.
     */
    @GET("zones/v2/{zoneId}/user-details")
    fun getZoneUsersDetails(
        @Path("zoneId") zoneId: String?,
        @Query("includeAuthority") includeAuthority: Boolean,
        @Query("includeProfileImage") includeProfileImage: Boolean,
        @Query("includeProtectionSettings") includeProtectionSettings: Boolean,
        @Query("includeAccessType") includeAccessType: Boolean,
        @Query("includeDayType") includeDayType: Boolean,
        @Query("includeGroupProfile") includeGroupProfile: Boolean,
        @Query("includeDevices") includeDevices: Boolean,
        @Query("includeOrganisations") includeOrganisations: Boolean,
        @Query("includeAlerts") includeAlerts: Boolean,
        @Query("includeConsequences") includeConsequences: Boolean,
        @Query("includeSharedZones") includeSharedZones: Boolean,
        @Query("includeManagedBy") includeManagedBy: Boolean
    ): Call<ZoneUserDetailsResponseDto>

    /**
     * The two flags control whether member guests and their devices are requested. Both are always
     * sent.
     */
    @GET("zones/v2/{zoneId}/guests")
    fun getZoneGuests(
        @Path("zoneId") zoneId: String?,
        @Query("includeMemberGuests") includeMemberGuests: Boolean,
        @Query("includeDevices") includeDevices: Boolean
    ): Call<GuestDetails>

    /**
     * The guest DTO is posted to the zone's member-guests collection. Only success or failure is
     * returned.
     */
    @POST("zones/v2/{zoneId}/member-guests")
    suspend fun addMemberGuestToZone(
        @Path("zoneId") zoneId: String,
        @Body guest: MemberGuestDto
    ): Result<Unit>

    /**
     * The enabled state travels in the request DTO, addressed to one user in one zone.
     */
    @PUT("zones/v2/{zoneId}/users/{userId}/mobile-client-enabled")
    suspend fun updateMobileZoneFiltering(
        @Path("zoneId") zoneId: String,
        @Path("userId") userId: String,
        @Body request: MobileZoneFilteringRequestDto
    ): Result<Unit>

    /**
     * All arguments are nullable and the reply body is discarded through Void.
     */
    @POST("zones/v1/{zoneId}/users/{userId}/push-tokens")
    fun pushTokens(
        @Path("zoneId") zoneId: String?,
        @Path("userId") userId: String?,
        @Body request: PushNotificationTokenUpdateRequest?
    ): Call<Void>

    /**
     * Read side of the track-usage pair. The reply uses a response DTO different from the one
     * setZoneUsageTrackingSettings sends.
     */
    @GET("zones/v1/{zoneId}/track-usage")
    suspend fun getZoneUsageTrackingSettings(
        @Path("zoneId") zoneId: String,
    ): Result<ZoneUsageTrackingSettingsResponseDto>

    /**
     * PUT that replaces the zone's tracking settings with the request DTO.
     */
    @PUT("zones/v1/{zoneId}/track-usage")
    suspend fun setZoneUsageTrackingSettings(
        @Path("zoneId") zoneId: String,
        @Body body: ZoneUsageTrackingSettingsRequestDto
    ): Result<Unit>

    /**
     * Returns the zone's subscription DTO through Result.
     */
    @GET("zones/v1/{zoneId}/subscription")
    suspend fun getSubscription(
        @Path("zoneId") zoneId: String,
    ): Result<SubscriptionDto>

    /**
     * The flag goes in the query, so one endpoint both blocks and unblocks: blocked=false reverses
     * a block. No body is declared, so the PUT carries an empty body.
     */
    @PUT("zones/v2/{zoneId}/devices/{deviceId}/blocked-status")
    suspend fun blockDeviceFromNetwork(
        @Path("zoneId") zoneId: String,
        @Path("deviceId") deviceId: String,
        @Query("blocked") blocked: Boolean,
    ): Result<Unit>

    /**
     * Returns the same DTO that setSnapshotsReporting sends, allowing a read, modify and write
     * back.
     */
    @GET("zones/v1/{zoneId}/settings/reporting")
    suspend fun getSnapshotsReporting(
        @Path("zoneId") zoneId: String,
    ): Result<SnapshotsReportingDto>

    /**
     * PUT that stores the reporting settings, using the DTO shape that getSnapshotsReporting
     * returns.
     */
    @PUT("zones/v1/{zoneId}/settings/reporting")
    suspend fun setSnapshotsReporting(
        @Path("zoneId") zoneId: String,
        @Body body: SnapshotsReportingDto
    ): Result<Unit>

    /**
     * DELETE on the same path that routineOverrides posts to, ending the user's override.
     */
    @DELETE("zones/v1/{zoneId}/users/{userId}/routine-overrides")
    suspend fun cancelRoutineOverride(
        @Path("zoneId") zoneId: String,
        @Path("userId") userId: String,
    ): Result<Unit>

    /**
     * The override request goes in the body. The resulting override comes back as
     * UserRoutineOverrideDto.
     */
    @POST("zones/v1/{zoneId}/users/{userId}/routine-overrides")
    suspend fun routineOverrides(
        @Path("zoneId") zoneId: String,
        @Path("userId") userId: String,
        @Body hoursRequestDto: RoutineOverrideRequest
    ): Result<UserRoutineOverrideDto>

    /**
     * Returns the same DTO that setZoneScpEnabled sends.
     */
    @GET("zones/v2/{zoneId}/settings/school-community")
    suspend fun getZoneScpEnabled(
        @Path("zoneId") zoneId: String,
    ): Result<ZoneScpEnabledDto>

    /**
     * PUT that stores the flag, using the DTO shape that getZoneScpEnabled returns.
     */
    @PUT("zones/v2/{zoneId}/settings/school-community")
    suspend fun setZoneScpEnabled(
        @Path("zoneId") zoneId: String,
        @Body body: ZoneScpEnabledDto
    ): Result<Unit>

    /**
     * Posts the access request to the zone's url-access route.
     */
    @POST("zones/v1/{zoneId}/url-access")
    suspend fun urlAccess(@Path("zoneId") zoneId: String?, @Body request: UrlAccessRequest?): Result<Unit?>?

    @POST("devices/v2/{deviceId}/locations")
    fun sendLocationEvents(
        @Path("deviceId") deviceId: String,
        @Body request: LocationEventsDto
    ): Call<Void>

}
