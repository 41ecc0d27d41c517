package pt.sapo.mobile.android.sapokit.common;

public final class R {

   public static final class bool {
      public static final int sapokit_analytics_enable_manual_dispatch = 2131296269;
      public static final int sapokit_config_use_analytics = 2131296270;
      public static final int sapokit_config_use_errors = 2131296271;
      public static final int sapokit_config_use_notification = 2131296272;
      public static final int sapokit_config_use_update = 2131296273;
   }

   public static final class integer {
      public static final int sapokit_analytics_dispatch_interval_in_millis = 2131361799;
      public static final int sapokit_analytics_session_time_in_millis = 2131361800;
      public static final int sapokit_network_connection_timeout_in_seconds = 2131361801;
      public static final int sapokit_network_socket_timeout_in_seconds = 2131361802;
   }

   public static final class string {

      public static final int pt_sapo_mobile_android_sapokit_common_Log_level = 2131099831;

      public static final int sapokit_no_network_connection = 2131099661;
      public static final int sapokit_no_server_connection = 2131099662;
      public static final int sapokit_unknown_error = 2131099664;
      
      public static final int sapokit_network_client_id = 2131099841;
      public static final int sapokit_network_client_id_key = 2131099842;
      
      public static final int sapokit_analytics_domain = 2131099835;
      public static final int sapokit_analytics_log_level = 2131099836;
      public static final int sapokit_analytics_app_name = 2131099833;
      public static final int sapokit_analytics_dispatch_type = 2131099834;
      
      public static final int sapokit_token = 2131099847;
   }
}
