/*
 * Holds integer resource ids as compile-time constants, grouped in the nested LayoutIds class.
 * RefreshLayout passes LayoutIds.listview_footer to LayoutInflater.inflate, so each value must
 * match a layout resource id in the app's compiled resources.
 */
package com.elneto.caojil.customwidget;

public final class ResourceIds {
	/**
	 * Every field is static final int with a constant initializer. Java copies such values into
	 * the classes that use them at compile time, so code that reads a changed value must be
	 * recompiled to see the change. Declaration order has no effect, and constants that are not
	 * grouped by name are still independent of each other. inflate throws if it gets an id that
	 * does not resolve to a layout in the app.
	 */
	public static final class LayoutIds {
		public static final int abc_action_bar_title_item = 2131427328;
		public static final int abc_action_bar_up_container = 2131427329;
		public static final int abc_action_bar_view_list_nav_layout = 2131427330;
		public static final int abc_action_menu_item_layout = 2131427331;
		public static final int abc_action_menu_layout = 2131427332;
		public static final int abc_action_mode_bar = 2131427333;
		public static final int abc_action_mode_close_item_material = 2131427334;
		public static final int abc_activity_chooser_view = 2131427335;
		public static final int abc_activity_chooser_view_list_item = 2131427336;
		public static final int abc_alert_dialog_button_bar_material = 2131427337;
		public static final int abc_alert_dialog_material = 2131427338;
		public static final int abc_alert_dialog_title_material = 2131427339;
		public static final int abc_dialog_title_material = 2131427340;
		public static final int abc_expanded_menu_layout = 2131427341;
		public static final int abc_list_menu_item_checkbox = 2131427342;
		public static final int abc_list_menu_item_icon = 2131427343;
		public static final int abc_list_menu_item_layout = 2131427344;
		public static final int abc_list_menu_item_radio = 2131427345;
		public static final int abc_popup_menu_header_item_layout = 2131427346;
		public static final int abc_popup_menu_item_layout = 2131427347;
		public static final int abc_screen_content_include = 2131427348;
		public static final int abc_screen_simple = 2131427349;
		public static final int abc_screen_simple_overlay_action_mode = 2131427350;
		public static final int abc_screen_toolbar = 2131427351;
		public static final int abc_search_dropdown_item_icons_2line = 2131427352;
		public static final int abc_search_view = 2131427353;
		public static final int abc_select_dialog_material = 2131427354;
		public static final int select_dialog_item_material = 2131427440;
		public static final int select_dialog_multichoice_material = 2131427441;
		public static final int select_dialog_singlechoice_material = 2131427442;
		public static final int support_simple_spinner_dropdown_item = 2131427445;
		public static final int notification_action = 2131427422;
		public static final int notification_action_tombstone = 2131427423;
		public static final int notification_media_action = 2131427424;
		public static final int notification_media_cancel_action = 2131427425;
		public static final int notification_template_big_media = 2131427426;
		public static final int notification_template_big_media_custom = 2131427427;
		public static final int notification_template_big_media_narrow = 2131427428;
		public static final int notification_template_big_media_narrow_custom = 2131427429;
		public static final int notification_template_custom_big = 2131427430;
		public static final int notification_template_icon_group = 2131427431;
		public static final int notification_template_lines_media = 2131427432;
		public static final int notification_template_media = 2131427433;
		public static final int notification_template_media_custom = 2131427434;
		public static final int notification_template_part_chronometer = 2131427435;
		public static final int notification_template_part_time = 2131427436;
		
		/**
		 * The only id that code in this document reads. RefreshLayout inflates it once in its
		 * constructor, so a wrong value shows up as soon as the widget is constructed.
		 */
		public static final int listview_footer = 2131427419;
	}
}
