/*
 * Body of the login and user-data calls: identifier_token authenticates later requests, and
 * user_data holds profile fields, all as strings, credit included.
 */
package ir.elnonor.pishkhan.service;

public class LoginResponse {
    public String identifier_token;
    public String time;

    public UserData user_data;

    public class UserData {
        public String first_name;
        public String surname;
        public String gender;
        public String dob_day;
        public String dob_month;
        public String dob_year;
        public String email;
        public String credit;
    }
}
