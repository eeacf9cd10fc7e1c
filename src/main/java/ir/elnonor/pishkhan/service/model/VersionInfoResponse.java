/*
 * Nests general info and user profile strings. General info holds the server time, device details,
 * and the required and the last application Version. Every nested type is an inner class, so
 * creating one needs an enclosing VersionInfoResponse. Each Version starts with an empty
 * download_links list.
 */
package ir.elnonor.pishkhan.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VersionInfoResponse {
    public GeneralInfo general_info;
    public UserData user_data;

    public class UserData {
        public String dob_day;
        public String dob_month;
        public String dob_year;
        public String first_name;
        public String surname;
        public String email;
        public String credit;
        public String gender;
    }

    public class GeneralInfo {
        public Server server;
        public Device device;
        public Application application;
    }

    public class Server {
        public String date_time;
    }

    public class Device {
        public String manufacturer;
        public String model;
        public String locale;
        public String platform_type;
        public String platform_version;
        public String screen_size;
        public String app_version;
        public String registered_at;
    }

    public class Application {
        public Version require;
        public Version last;
    }

    public class Version implements Serializable {
        public String platform_version;
        /**
         * Kept as a float, the same type GeneralHelper parses from the version name and stores as
         * the skipped version.
         */
        public float app_version;
        public String platform_type;
        public String created_date;
        public String change_log;
        public List<DownloadLink> download_links = new ArrayList<DownloadLink>(0);
    }

    public class DownloadLink implements Serializable {
        public String title;
        public String url;

        /**
         * ArrayAdapter in WidgetHelper.showDownloadListDialog labels each row through toString, so
         * the list shows link titles.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
