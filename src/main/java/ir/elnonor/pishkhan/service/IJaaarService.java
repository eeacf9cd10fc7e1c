/*
 * Declares the remote API as a Retrofit interface in which each method is one HTTP call. Each
 * method returns void and takes a Callback last, so the call runs asynchronously and its parsed
 * body or its error is delivered to that callback. ServiceHelper builds the implementation and
 * works out the computed arguments, such as the login token and the signed request key. Every call
 * sends the X-Elnonor-Originate-From and accept headers. Most calls also carry the API key, and
 * calls tied to a user carry the identifier token as well.
 */
package ir.elnonor.pishkhan.service;

import ir.elnonor.pishkhan.service.model.Categories;
import ir.elnonor.pishkhan.service.model.Invoices;
import ir.elnonor.pishkhan.service.model.Issues;
import ir.elnonor.pishkhan.service.model.LinkResponse;
import ir.elnonor.pishkhan.service.model.VersionInfoResponse;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IJaaarService {

	
	/**
	 * Registers the device: every descriptor travels as a query parameter on the POST, r_time,
	 * r_token and r_key come from ServiceHelper.getApiKey, and any key already stored goes in the
	 * API-key header.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	@POST("/mobile")
	public void getApiKey(
						  @Query("uuid")String uuid, @Query("manufacturer")
						  String manufacturer, @Query("model")
						  String model, @Query("platform_type")
						  String platform_type, @Query("platform_version")
						  String version, @Query("screen_size")
						  String screen_size, @Query("locale")
						  String locale, @Query("app_version")
						  String app_version, @Query("r_time")
						  long r_time, @Query("r_token")
						  String r_token, @Query("r_key")
						  String r_key, @Header("X-Elnonor-API-Key")
						  String apiKey, Callback<ApiResponse> response);
	
	
	/**
	 * Fetches the issues for the date given as the date query parameter.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	@GET("/pishkhan")
	void getPishkhan(@Header("X-Elnonor-API-Key")
									  String apiKey,
									  @Header("X-Elnonor-Identifier-Token")
									  String identifierToken,
									  @Query("date")
									  String issue_published_at,
									  Callback<Issues> callback);
	
	
	/**
	 * Needs only the API key, not a user token.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	@GET("/issueCategory")
	void getCategories(@Header("X-Elnonor-API-Key")
									 String apiKey, Callback<Categories> callback);


	/**
	 * The second header carries the Base64 of username:password built in ServiceHelper.login,
	 * despite the parameter's name. The identifier_token in the response is what later calls send
	 * as X-Elnonor-Identifier-Token.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json" })
	@POST("/session")
	public void login(@Header("X-Elnonor-API-Key")
					  String apiKey,
					  @Header("X-Elnonor-Authorization")
					  String identifierToken,
					  Callback<LoginResponse> callback);


	/**
	 * DELETE on the same /session path that login posts to, identified by the user's token.
	 */
	@DELETE("/session")
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	public void logout(@Header("X-Elnonor-API-Key")
					   String apiKey, @Header("X-Elnonor-Identifier-Token")
					   String identifierToken, Callback<Object> callback);


	/**
	 * Credentials travel as query parameters; p_privacy carries the acceptance of the terms, which
	 * ServiceHelper always passes as 1.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json" })
	@POST("/user")
	public void createUser(@Header("X-Elnonor-API-Key")
						   String apiKey, @Query("email")
						   String email, @Query("password")
						   String password, @Query("confirm_password")
						   String confirm_password, @Query("p_privacy")
						   int term, @Query("register_for_newsletter")
						   int register_for_newsletter, Callback<Object> callback);


	/**
	 * Reuses LoginResponse as its body type; ServiceHelper reads user_data from it.
	 */
	@GET("/user")
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	public void getUserData(@Header("X-Elnonor-API-Key")
							String apiKey, @Header("X-Elnonor-Identifier-Token")
							String identifierToken, Callback<LoginResponse> callback);

	/**
	 * A single endpoint serves both password recovery and account activation, and type selects
	 * which one.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json" })
	@POST("/link")
	public void getLink(@Header("X-Elnonor-API-Key")
						String apiKey,
						@Query("type")
						String type,
						@Query("email")
						String email, Callback<LinkResponse> callback);


	/**
	 * The email goes into the URL path, and the old and new passwords go into the query string.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	@PUT("/user/{email}")
	public void changeUserPassword(@Header("X-Elnonor-API-Key")
								   String apiKey, @Header("X-Elnonor-Identifier-Token")
								   String identifierToken, @Path("email")
								   String email, @Query("password")
								   String password, @Query("confirm_password")
								   String confirm_password, @Query("old_password")
								   String old_password, Callback<Object> callback);

	/**
	 * Favorites come back in the same Issues shape as getPishkhan.
	 */
	@GET("/favorite")
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	public void getFavorites(@Header("X-Elnonor-API-Key")
									  String apiKey, @Header("X-Elnonor-Identifier-Token")
									  String identifierToken, Callback<Issues> callback);


	/**
	 * source carries the issue id; deleteFromFavorites sends the same parameter to remove it.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	@POST("/favorite")
	public void addToFavorites(@Header("X-Elnonor-API-Key")
										 String apiKey, @Header("X-Elnonor-Identifier-Token")
										 String identifierToken, @Query("source")
										 int id, Callback<Object> callback);


	@DELETE("/favorite")
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	public void deleteFromFavorites(@Header("X-Elnonor-API-Key")
											  String apiKey, @Header("X-Elnonor-Identifier-Token")
											  String identifierToken, @Query("source")
											  int id, Callback<Object> callback);

	/**
	 * Paging is done through the Range header, which ServiceHelper sets to invoices=0-100.
	 */
	@GET("/purchase")
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	public void getPurchases(@Header("X-Elnonor-API-Key")
									 String apiKey, @Header("X-Elnonor-Identifier-Token")
									 String identifierToken, @Header("Range")
									 String range, Callback<Invoices> callback);


	/**
	 * Fetches one invoice by the id in the path, with the same Invoices body type as the list
	 * call.
	 */
	@GET("/purchase/{id}")
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	public void getPurchase(@Header("X-Elnonor-API-Key")
									  String apiKey, @Header("X-Elnonor-Identifier-Token")
									  String identifierToken, @Path("id")
									  String id, Callback<Invoices> callback);


	/**
	 * Buys a source for one date, and the Purchase body returns a message and a credit value.
	 */
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	@POST("/purchase")
	public void purchase(@Header("X-Elnonor-API-Key")
								   String apiKey, @Header("X-Elnonor-Identifier-Token")
								   String identifierToken, @Query("source_id")
								   int sourceId, @Query("date")
								   String issue_published_at, Callback<Purchase> callback);


	/**
	 * A GET on /mobile, unlike the POST that getApiKey uses, returns version information.
	 */
	@GET("/mobile")
	@Headers({
		"X-Elnonor-Originate-From:mobile",
		"accept: application/json"})
	public void getVersionInfo(@Header("X-Elnonor-API-Key")
							   String apiKey, @Header("X-Elnonor-Identifier-Token")
							   String identifierToken,
							   Callback<VersionInfoResponse> callback);

}
