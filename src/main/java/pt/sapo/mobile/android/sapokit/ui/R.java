package pt.sapo.mobile.android.sapokit.ui;

public final class R {
    public static final class anim {
        public static final int fade_in = 2130968576;
        public static final int slide_in_left = 2130968579;
        public static final int slide_in_right = 2130968580;
        public static final int slide_out_left = 2130968581;
        public static final int slide_out_right = 2130968582;
    }

    public static final class attr {
        public static final int ask_thumbs_image_size = 2130771980;
        public static final int border_color = 2130772000;
        public static final int border_corner_radius = 2130771998;
        public static final int border_width = 2130771999;
        public static final int cache_in_memory = 2130771983;
        public static final int crop_start_x = 2130771987;
        public static final int crop_start_y = 2130771988;
        public static final int disable_download_progress = 2130771991;
        public static final int hidden_overlay_id = 2130771993;
        public static final int optim = 2130771994;
        public static final int persistent = 2130771990;
        public static final int png = 2130771981;
        public static final int quality = 2130771986;
        public static final int robotoWeight = 2130772001;
        public static final int scale_type_after_downloading = 2130771992;
        public static final int shadow = 2130771985;
        public static final int thumbs_autorotate = 2130771996;
        public static final int thumbs_crop = 2130771995;
        public static final int thumbs_icon = 2130771978;
        public static final int thumbs_safe = 2130771979;
        public static final int timeout_retries = 2130771984;
        public static final int trust_sapo_server_for_punny = 2130771997;
        public static final int use_defined_uri = 2130771982;
        public static final int use_fade_animation = 2130771989;
    }
    
    public static final class bool {
        public static final int sapokit_analytics_enable_manual_dispatch = 2131296269;
        public static final int sapokit_config_use_analytics = 2131296270;
        public static final int sapokit_config_use_errors = 2131296271;
        public static final int sapokit_config_use_notification = 2131296272;
        public static final int sapokit_config_use_update = 2131296273;
    }

    public static final class drawable {
        public static final int timepicker_down_btn = 2130837787;
        public static final int timepicker_down_disabled = 2130837788;
        public static final int timepicker_down_disabled_focused = 2130837789;
        public static final int timepicker_down_normal = 2130837790;
        public static final int timepicker_down_pressed = 2130837791;
        public static final int timepicker_down_selected = 2130837792;
        public static final int timepicker_input = 2130837793;
        public static final int timepicker_input_disabled = 2130837794;
        public static final int timepicker_input_normal = 2130837795;
        public static final int timepicker_input_pressed = 2130837796;
        public static final int timepicker_input_selected = 2130837797;
        public static final int timepicker_up_btn = 2130837798;
        public static final int timepicker_up_disabled = 2130837799;
        public static final int timepicker_up_disabled_focused = 2130837800;
        public static final int timepicker_up_normal = 2130837801;
        public static final int timepicker_up_pressed = 2130837802;
        public static final int timepicker_up_selected = 2130837803;
    }

    public static final class id {
        public static final int black = 2131623944;
        public static final int light = 2131623945;
        public static final int medium = 2131623946;
        public static final int regular = 2131623947;
        public static final int thin = 2131623948;
        public static final int frequencyPicker = 2131624017;
        public static final int min_picker = 2131624018;
        public static final int sec_picker = 2131624019;
        public static final int ok_button = 2131624022;
        public static final int cancel_button = 2131624023;
        public static final int increment = 2131624036;
        public static final int timepicker_input = 2131624037;
        public static final int decrement = 2131624038;
    }

    public static final class integer {
        public static final int sapokit_analytics_dispatch_interval_in_millis = 2131361799;
        public static final int sapokit_analytics_session_time_in_millis = 2131361800;
        public static final int sapokit_network_connection_timeout_in_seconds = 2131361801;
        public static final int sapokit_network_socket_timeout_in_seconds = 2131361802;
    }
    
    public static final class layout {
        public static final int frequency_picker_dialog = 2130903077;
        public static final int list_of_items_for_deletion = 2130903079;
        public static final int number_picker = 2130903087;
        public static final int preference_list_content = 2130903093;
    }

    public static final class string {
    	public static final int async_image_cache_max_size_bytes = 2131099815;
    	public static final int async_image_cache_ttl_days = 2131099816;
        
        public static final int btn_cancel = 2131099648;
        public static final int btn_eliminate = 2131099649;

        public static final int sapokit_no_network_connection = 2131099661;
        public static final int sapokit_no_server_connection = 2131099662;
        public static final int sapokit_unknown_error = 2131099664;
        
        public static final int pt_sapo_mobile_android_sapokit_common_Log_level = 2131099831;
        
        public static final int sapokit_analytics_app_name = 2131099833;
        public static final int sapokit_analytics_dispatch_type = 2131099834;
        public static final int sapokit_analytics_domain = 2131099835;
        public static final int sapokit_analytics_log_level = 2131099836;
        
        public static final int sapokit_network_client_id = 2131099841;        
        public static final int sapokit_network_client_id_key = 2131099842;
        
        public static final int sapokit_token = 2131099847;
        
        public static final int thumbs = 2131099848;
    }

    public static final class styleable {
    	
    	public static final int BetterTextView_robotoWeight = 0;
    	
        public static final int[] BetterTextView = new int[] {
              R.attr.robotoWeight
        };
        
        public static final int AsyncImageView_android_layout_width = 0;
        public static final int AsyncImageView_android_layout_height = 1;
        public static final int AsyncImageView_thumbs_icon = 2;
        public static final int AsyncImageView_thumbs_safe = 3;
        public static final int AsyncImageView_ask_thumbs_image_size = 4;
        public static final int AsyncImageView_png = 5;
        public static final int AsyncImageView_use_defined_uri = 6;
        public static final int AsyncImageView_cache_in_memory = 7;
        public static final int AsyncImageView_timeout_retries = 8;
        public static final int AsyncImageView_shadow = 9;
        public static final int AsyncImageView_quality = 10;
        public static final int AsyncImageView_crop_start_x = 11;
        public static final int AsyncImageView_crop_start_y = 12;
        public static final int AsyncImageView_use_fade_animation = 13;
        public static final int AsyncImageView_persistent = 14;
        public static final int AsyncImageView_disable_download_progress = 15;
        public static final int AsyncImageView_scale_type_after_downloading = 16;
        public static final int AsyncImageView_hidden_overlay_id = 17;
        public static final int AsyncImageView_optim = 18;
        public static final int AsyncImageView_thumbs_crop = 19;
        public static final int AsyncImageView_thumbs_autorotate = 20;
        public static final int AsyncImageView_trust_sapo_server_for_punny = 21;
        
        public static final int AsyncImageView_border_corner_radius = 22;
        public static final int AsyncImageView_border_width = 23;
        public static final int AsyncImageView_border_color = 24;

        public static final int[] AsyncImageView = new int[] { 
                android.R.attr.layout_width, 
                android.R.attr.layout_height, 
                R.attr.thumbs_icon, 
                R.attr.thumbs_safe, 
                R.attr.ask_thumbs_image_size,
                R.attr.png, 
                R.attr.use_defined_uri,
                R.attr.cache_in_memory,
                R.attr.timeout_retries,
                R.attr.shadow,
                R.attr.quality,
                R.attr.crop_start_x,
                R.attr.crop_start_y,
                R.attr.use_fade_animation,
                R.attr.persistent,
                R.attr.disable_download_progress,
                R.attr.scale_type_after_downloading,
                R.attr.hidden_overlay_id,
                R.attr.optim,
                R.attr.thumbs_crop,
                R.attr.thumbs_autorotate,
                R.attr.trust_sapo_server_for_punny,
                R.attr.border_corner_radius,
                R.attr.border_width,
                R.attr.border_color 
        };
    }

}
