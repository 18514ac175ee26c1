/*
 * Maps fixed text keys to display strings through the getTextString extension of the text library,
 * and returns whatever that call yields. Each caller picks a getter on a nested object, and the
 * getter hands its key literal to getTextString. Some getters also pass placeholder pairs filled
 * with runtime values: names, subjects, counts, sizes, the current calendar year or the build's
 * version name. A few getters choose between a singular and a plural key from a count before the
 * lookup. Apart from BuildConfig and the device clock, the getters read no state and can be called
 * in any order.
 */
package com.Renrivo.android.slitte.util

import com.Renrivo.android.slitte.BuildConfig
import com.tobit.android.tobittextlib.extensions.getTextString
import java.util.Calendar

/**
 * Central lookup of user-facing texts by key. Every getter calls getTextString on each call and
 * this object stores nothing, so a text is looked up again whenever it is read. The nested objects
 * only group the keys. Each key literal must match an entry in the text source exactly.
 */
object TextStrings {

    object General {
        /**
         * Several nested objects reuse simple names, such as General here and Settings.General, or
         * QRScanner and Shortcuts.QRScanner. An import or reference must therefore use the
         * enclosing object to reach the intended one.
         */
        @JvmStatic fun getOk() = "txt_chaynsapp_shared_ok".getTextString()
        @JvmStatic fun getYes() = "txt_chaynsapp_shared_general_yes".getTextString()
        @JvmStatic fun getNo() = "txt_chaynsapp_shared_general_no".getTextString()
        fun getCancel() = "txt_chaynsapp_shared_general_cancel".getTextString()
        /**
         * Only the text of the prompt comes from here, so whatever counts the two taps lives with
         * the caller.
         */
        fun getTapTwiceToExit() = "txt_chaynsapp_android_general_tapTwiceToExit".getTextString()
        fun getReload() = "txt_chaynsapp_shared_general_reload".getTextString()
        fun getSave() = "txt_chaynsapp_shared_general_save".getTextString()
        fun getShare() = "txt_chaynsapp_shared_general_share".getTextString()
        fun getTakingLongerThanExpected() = "txt_chaynsapp_shared_takingLongerThanExpected".getTextString()
        /**
         * This and getIncognitoExplanationText share the incognito wording area with
         * Main.AccountsMenu.getIncognitoAccount, but each reads its own key, so changing one entry
         * leaves the others as they are.
         */
        fun getRemoveIncognitoText() = "txt_chaynsapp_shared_remove_incognito_text".getTextString()
        fun getIncognitoExplanationText() = "txt_chaynsapp_shared_incognito_explanation_text".getTextString()
        fun getLogin() = "txt_chaynsapp_shared_general_login".getTextString()
        fun getLogout() = "txt_chaynsapp_shared_general_logout".getTextString()

    }

    /**
     * The data privacy screen's title, body and accept button, plus the single word that the body
     * embeds.
     */
    object DataPrivacyScreen {
        fun getTitle() = "txt_chaynsapp_shared_dataPrivacyScreen_title".getTextString()
        /**
         * One call makes two lookups: first this key, then privacyPolicyWord's own key, whose
         * result becomes the value for the ##privacyPolicyWord## token. The token must be spelled
         * in the stored text exactly as written here for the pair to match anything.
         */
        fun getText() = "txt_chaynsapp_shared_dataPrivacyScreen_text".getTextString(
            "##privacyPolicyWord##" to privacyPolicyWord
        )
        fun getAcceptBtn() = "txt_chaynsapp_shared_dataPrivacyScreen_acceptBtn".getTextString()

        /**
         * A computed property with a custom getter and no backing field. Because getText fetches
         * the word through this same getter, a caller that reads both at the same moment gets a
         * word that matches the one placed inside the full text.
         */
        val privacyPolicyWord
            get() = "txt_chaynsapp_shared_dataPrivacyScreen_wordPrivacyPolicy".getTextString()
    }

    /**
     * Camera, files, scanner, photo, bluetooth, location and notification each have one request
     * key and one declined key. Location adds two more, for the exact-location case. The three
     * button texts at the top are shared by all of them.
     */
    object PermissionDisclosure {
        fun getAcceptBtn() = "txt_chaynsapp_android_permissionDisclosure_accept".getTextString()
        fun getSkipBtn() = "txt_chaynsapp_android_permissionDisclosure_skip".getTextString()
        fun getOpenSettingsBtn() = "txt_chaynsapp_android_permissionDisclosure_btnOpenSettings".getTextString()

        fun getCameraRequestMessage() = "txt_chaynsapp_android_permissionDisclosure_camera_request".getTextString()
        fun getCameraDeclinedMessage() = "txt_chaynsapp_android_permissionDisclosure_camera_declined".getTextString()
        fun getFilesRequestMessage() = "txt_chaynsapp_android_permissionDisclosure_files_request".getTextString()
        fun getFilesDeclinedMessage() = "txt_chaynsapp_android_permissionDisclosure_files_declined".getTextString()
        fun getScannerRequestMessage() = "txt_chaynsapp_android_permissionDisclosure_scanner_request".getTextString()
        fun getScannerDeclinedMessage() =
            "txt_chaynsapp_android_permissionDisclosure_scanner_declined".getTextString()
        fun getPhotoRequestMessage() = "txt_chaynsapp_android_permissionDisclosure_photo_request".getTextString()
        fun getPhotoDeclinedMessage() = "txt_chaynsapp_android_permissionDisclosure_photo_declined".getTextString()
        fun getBluetoothRequestMessage() =
            "txt_chaynsapp_android_permissionDisclosure_bluetooth_request".getTextString()

        fun getBluetoothDeclinedMessage() =
            "txt_chaynsapp_android_permissionDisclosure_bluetooth_declined".getTextString()

        fun getLocationRequestMessage() =
            "txt_chaynsapp_android_permissionDisclosure_location_request".getTextString()

        fun getLocationRequestExactRequiredMessage() =
            "txt_chaynsapp_android_permissionDisclosure_location_request_exact_required".getTextString()

        /**
         * The method names say Denied while the keys say declined. Search by the key literal, not
         * the method name, when tracing an entry in the text source.
         */
        fun getLocationDeniedMessage() =
            "txt_chaynsapp_android_permissionDisclosure_location_declined".getTextString()

        fun getLocationExactDeniedMessage() =
            "txt_chaynsapp_android_permissionDisclosure_location_exact_declined".getTextString()

        fun getNotificationRequestMessage() =
            "txt_chaynsapp_android_permissionDisclosure_notification_request".getTextString()

        fun getNotificationDeniedMessage() =
            "txt_chaynsapp_android_permissionDisclosure_notification_declined".getTextString()

        object Beacons {
            object Location {
                fun getMessage() =
                    "txt_chaynsapp_android_beacons_locationPermissionDisclosureDialog_message".getTextString()

                fun getConfirmBtn() =
                    "txt_chaynsapp_android_beacons_locationPermissionDisclosureDialog_confirm".getTextString()
            }
        }
    }

    object Main {
        object Header {
            fun getErrorOffline() = "txt_chaynsapp_android_main_header_errorOffline".getTextString()
            /**
             * A null name is turned into an empty string before the lookup. So getTextRight(null)
             * fills ##name## with "" rather than the text "null", and getTextRight("Anna") fills
             * it with "Anna".
             */
            fun getTextRight(name: String?) = "txt_chaynsapp_shared_main_header_textRight".getTextString(
                "##name##" to (name ?: "")
            )
        }

        /**
         * Four plain labels for the accounts menu. None of them takes a parameter.
         */
        object AccountsMenu {
            fun getSearchAccount() = "txt_chaynsapp_shared_main_accountsMenu_searchAccount".getTextString()
            fun getSwitchAccount() = "txt_chaynsapp_shared_main_accountsMenu_switchAccount".getTextString()
            fun getAddAccount() = "txt_chaynsapp_shared_main_accountsMenu_addAccount".getTextString()
            fun getIncognitoAccount() = "txt_chaynsapp_shared_main_accountsMenu_incognito".getTextString()
        }

    }

    object Settings {

        object General {
            /**
             * Each settings section has a section title key, and most entries have a title key
             * paired with a summary key. New entries should follow that pairing so callers find
             * both.
             */
            @JvmStatic fun getSectionTitle() = "txt_chaynsapp_shared_settings_general_sectionTitle".getTextString()

            @JvmStatic fun getNotificationsTitle() = "txt_chaynsapp_shared_settings_general_notifications_title".getTextString()
            @JvmStatic fun getNotificationsSummary() =
                "txt_chaynsapp_shared_settings_general_notifications_summary".getTextString()

            @JvmStatic fun getAlwaysOpenStartPageTitle() =
                "txt_chaynsapp_shared_settings_general_alwaysopenstartpage_title".getTextString()

            @JvmStatic fun getAlwaysOpenStartPageSummary() =
                "txt_chaynsapp_shared_settings_general_alwaysopenstartpage_summary".getTextString()

            @JvmStatic fun getLocationBasedActionsTitle() =
                "txt_chaynsapp_shared_settings_general_locationBasedActions_title".getTextString()

            @JvmStatic fun getLocationBasedActionsSummary() =
                "txt_chaynsapp_shared_settings_general_locationBasedActions_summary".getTextString()

            /**
             * Unlike its neighbours, this entry has a title key only, so no summary getter exists
             * for it.
             */
            @JvmStatic fun getPlayStartSoundTitle() = "txt_chaynsapp_shared_settings_general_playStartSound_title".getTextString()

            object ScanToLogin {
                @JvmStatic fun getTitle() = "txt_chaynsapp_shared_settings_general_scanToLogin_title".getTextString()
                @JvmStatic fun getSummary() = "txt_chaynsapp_shared_settings_general_scanToLogin_summary".getTextString()

                // Four option labels (one hour, three hours, permanent, ask again) plus a dialog
                // title and a save error. These supply only the words; the durations and the
                // stored choice belong to the caller.
                object LoginValidities {
                    @JvmStatic fun getDialogTitle() =
                        "txt_chaynsapp_shared_settings_general_scanToLogin_loginValidity_dialogTitle".getTextString()

                    @JvmStatic fun getSaveError() =
                        "txt_chaynsapp_shared_settings_general_scanToLogin_loginValidity_saveError".getTextString()

                    @JvmStatic fun getOneHour() =
                        "txt_chaynsapp_shared_settings_general_scanToLogin_loginValidities_oneHour".getTextString()

                    @JvmStatic fun getThreeHours() =
                        "txt_chaynsapp_shared_settings_general_scanToLogin_loginValidities_threeHours".getTextString()

                    @JvmStatic fun getPermanent() =
                        "txt_chaynsapp_shared_settings_general_scanToLogin_loginValidities_permanent".getTextString()

                    @JvmStatic fun getAskAgain() =
                        "txt_chaynsapp_shared_settings_general_scanToLogin_loginValidities_ask".getTextString()
                }
            }
        }

        object Devices {
            @JvmStatic fun getSectionTitle() = "txt_chaynsapp_shared_settings_devices_sectionTitle".getTextString()

            @JvmStatic fun getAddNewDeviceTitle() = "txt_chaynsapp_shared_settings_devices_addNewDevice_title".getTextString()
            @JvmStatic fun getAddNewDeviceSummary() = "txt_chaynsapp_shared_settings_devices_addNewDevice_summary".getTextString()
            @JvmStatic fun getAddBeaconTitle() = "txt_chaynsapp_shared_settings_devices_addBeacon_title".getTextString()
            @JvmStatic fun getAddBeaconSummary() = "txt_chaynsapp_shared_settings_devices_addBeacon_summary".getTextString()
        }

        object IPRadio {
            @JvmStatic fun getSectionTitle() = "txt_chaynsapp_android_settings_ipRadio_sectionTitle".getTextString()

            @JvmStatic fun getAutoStartTitle() = "txt_chaynsapp_android_settings_ipRadio_autoStart_title".getTextString()
            @JvmStatic fun getAutoStartSummary() = "txt_chaynsapp_android_settings_ipRadio_autoStart_summary".getTextString()

            @JvmStatic fun getPlayInBackgroundTitle() =
                "txt_chaynsapp_android_settings_ipRadio_playInBackground_title".getTextString()

            @JvmStatic fun getPlayInBackgroundSummary() =
                "txt_chaynsapp_android_settings_ipRadio_playInBackground_summary".getTextString()

            @JvmStatic fun getOnlyViaWifiTitle() = "txt_chaynsapp_android_settings_ipRadio_onlyViaWifi_title".getTextString()
            @JvmStatic fun getOnlyViaWifiSummary() = "txt_chaynsapp_android_settings_ipRadio_onlyViaWifi_summary".getTextString()
        }

        object Advanced {
            @JvmStatic fun getSectionTitle() = "txt_chaynsapp_android_settings_advanced_sectionTitle".getTextString()

            @JvmStatic fun getChaynsAsLauncherTitle() =
                "txt_chaynsapp_android_settings_advanced_chaynsAsLauncher_title".getTextString()

            @JvmStatic fun getChaynsAsLauncherSummary() =
                "txt_chaynsapp_android_settings_advanced_chaynsAsLauncher_summary".getTextString()

            @JvmStatic fun getSendErrorReportsTitle() =
                "txt_chaynsapp_android_settings_advanced_sendErrorReports_title".getTextString()

            @JvmStatic fun getSendErrorReportsSummary() =
                "txt_chaynsapp_android_settings_advanced_sendErrorReports_summary".getTextString()
        }

        object About {
            /**
             * locationName is non-null. When Java passes null, the parameter check Kotlin adds to
             * public functions throws before any lookup. Main.Header.getTextRight is the getter
             * that accepts null instead.
             */
            @JvmStatic fun getSectionTitle(locationName: String) = "txt_chaynsapp_shared_settings_about_sectionTitle".getTextString(
                "##locationName##" to locationName
            )

            @JvmStatic fun getCopyrightTitle() = "txt_chaynsapp_shared_settings_about_copyright_title".getTextString()
            /**
             * The year is read from a fresh Calendar in the device's default time zone on every
             * call, so the summary follows the device clock. The Int is passed as is, not
             * formatted here.
             */
            @JvmStatic fun getCopyrightSummary() = "txt_chaynsapp_shared_settings_about_copyright_summary".getTextString(
                "##year##" to Calendar.getInstance().get(Calendar.YEAR)
            )

            @JvmStatic fun getBuildVersionTitle() = "txt_chaynsapp_shared_settings_about_buildVersion_title".getTextString()
            /**
             * BuildConfig.VERSION_NAME is a constant generated for this app module at build time,
             * so the summary always shows the version of the installed build.
             */
            @JvmStatic fun getBuildVersionSummary() = "txt_chaynsapp_shared_settings_about_buildVersion_summary".getTextString(
                "##version##" to BuildConfig.VERSION_NAME
            )

            @JvmStatic fun getOpenSourceLicensesTitle() =
                "txt_chaynsapp_android_settings_about_openSourceLicenses_title".getTextString()

            @JvmStatic fun getOpenSourceLicensesSummary() =
                "txt_chaynsapp_android_settings_about_openSourceLicenses_summary".getTextString()
        }

        object Additional {
            @JvmStatic fun getOpenImprint() = "txt_chaynsapp_shared_settings_openImprint".getTextString()
            @JvmStatic fun getOpenDataPrivacy() = "txt_chaynsapp_shared_settings_openDataPrivacy".getTextString()
            @JvmStatic fun getOpenDeveloperOptions() = "txt_chaynsapp_android_settings_openAdvanced".getTextString()
        }

        /**
         * Texts for developer-only settings, including a confirmation text for the troubleshooting
         * delete step. Only troubleshooting and chaynsCodeApi have summaries here.
         */
        object Developer {
            @JvmStatic fun getWebviewDebuggingTitle() = "txt_chaynsapp_android_settings_developer_webviewDebugging_title".getTextString()
            @JvmStatic fun getChaynsCodeApiTitle() = "txt_chaynsapp_android_settings_developer_chaynsCodeApi_title".getTextString()
            @JvmStatic fun getChaynsCodeApiSummary() = "txt_chaynsapp_android_settings_developer_chaynsCodeApi_summary".getTextString()
            @JvmStatic fun getEnablePagesMenuTitle() = "txt_chaynsapp_android_settings_developer_enableSideMenu_title".getTextString()
            @JvmStatic fun getTroubleShootingTitle() = "txt_chaynsapp_android_settings_developer_troubleshooting_title".getTextString()
            @JvmStatic fun getTroubleShootingSummary() = "txt_chaynsapp_android_settings_developer_troubleshooting_summary".getTextString()
            @JvmStatic fun getTroubleShootingDeleteConfirmation() = "txt_chaynsapp_android_settings_developer_troubleshooting_deleteConfirmation".getTextString()
        }

    }

    /**
     * Dialog texts for download failure, AR support, minimum SDK and GPS state or permission. The
     * checks that pick one of them run elsewhere.
     */
    object UnityPlayer {
        object Dialog {
            fun getDownloadError() = "txt_chaynsapp_android_unityPlayer_dialog_downloadError".getTextString()

            fun getArNotSupported() = "txt_chaynsapp_android_unityPlayer_dialog_arNotSupported".getTextString()
            fun getArMinSdk() = "txt_chaynsapp_android_unityPlayer_dialog_arMinSdk".getTextString()

            fun getGpsNotEnabled() = "txt_chaynsapp_android_unityPlayer_dialog_gpsEnabled".getTextString()
            fun getGpsPermRequired() = "txt_chaynsapp_android_unityPlayer_dialog_gpsPermRequired".getTextString()
        }
    }

    /**
     * Success and stopped states plus four failure reasons. The caller maps its own tracking state
     * to one of these getters.
     */
    object ArViewer {
        object Tracking {
            fun getSuccess() = "txt_chaynsapp_android_ar_tracking_success".getTextString()
            fun getStopped() = "txt_chaynsapp_android_ar_tracking_stopped".getTextString()

            object Failure {
                fun getInsufficientLight() =
                    "txt_chaynsapp_android_ar_tracking_failure_insufficientLight".getTextString()

                fun getExcessiveMotion() =
                    "txt_chaynsapp_android_ar_tracking_failure_excessiveMotion".getTextString()

                fun getInsufficientFeatures() =
                    "txt_chaynsapp_android_ar_tracking_failure_insufficientFeatures".getTextString()

                fun getCameraUnavailable() =
                    "txt_chaynsapp_android_ar_tracking_failure_cameraUnavailable".getTextString()
            }
        }

        object Upload {
            fun getDialogTitle() = "txt_chaynsapp_android_ar_upload_dialogTitle".getTextString()
            /**
             * fileCount only selects the key, and fileCountString is what gets displayed. For
             * example, fileCount 1 picks the singular key, while 0 or 3 picks the plural one. The
             * caller keeps the two arguments consistent, and fileSize is handed over as a Double
             * without formatting here.
             */
            fun getDialogMessage(fileCount: Int, fileCountString: String, fileSize: Double): String {
                val template =
                    if (fileCount == 1) "txt_chaynsapp_android_ar_upload_dialogMessage_singular" else "txt_chaynsapp_android_ar_upload_dialogMessage_plural"
                return template.getTextString(
                    "##fileCount##" to fileCountString,
                    "##fileSize##" to fileSize
                )
            }

            /**
             * This uses the same choice rule as getDialogMessage but separate error keys, and it
             * passes the same ##fileCount## and ##fileSize## tokens.
             */
            fun getErrorMessage(fileCount: Int, fileCountString: String, fileSize: Double): String {
                val template =
                    if (fileCount == 1) "txt_chaynsapp_android_ar_upload_error_singular" else "txt_chaynsapp_android_ar_upload_error_plural"
                return template.getTextString(
                    "##fileCount##" to fileCountString,
                    "##fileSize##" to fileSize
                )
            }

            /**
             * The three values are passed unchanged, and nothing here derives one from another.
             * For progressMb 2.5 and totalMb 10.0, the caller must itself supply pctUploaded 25
             * for the texts to agree.
             */
            fun getProgressMessage(progressMb: Double, totalMb: Double, pctUploaded: Int): String {
                val template = "txt_chaynsapp_android_ar_upload_progressMessage"
                return template.getTextString(
                    "##progressMB##" to progressMb,
                    "##totalMB##" to totalMb,
                    "##pct##" to pctUploaded
                )
            }

            /**
             * Confirm and decline labels for the upload dialog whose title and message come from
             * the getters above.
             */
            fun getConfirmBtn() = "txt_chaynsapp_android_ar_upload_confirmBtn".getTextString()
            fun getDeclineBtn() = "txt_chaynsapp_android_ar_upload_declineBtn".getTextString()
        }

        object Gallery {
            /**
             * Labels for two gallery menu entries. The actions themselves are not here.
             */
            fun getDeleteMenuItem() = "txt_chaynsapp_android_ar_gallery_menu_delete".getTextString()
            fun getShareMenuItem() = "txt_chaynsapp_android_ar_gallery_menu_share".getTextString()
        }
    }

    /**
     * The nested names Call9 and Call110 follow the numbers inside their keys, which keeps a
     * getter traceable to its call number.
     */
    object ChaynsCalls {
        object Call9 {
            object NoBrowserDialog {
                fun getTitle() = "txt_chaynsapp_android_chaynscalls_9_noBrowserDialog_title".getTextString()
                fun getMessage() = "txt_chaynsapp_android_chaynscalls_9_noBrowserDialog_message".getTextString()
            }
        }

        object Call110 {
            fun getChooserTitle() = "txt_chaynsapp_android_chaynscalls_110_chooserTitle".getTextString()
        }

    }

    /**
     * Email has Silent with a single channel name, and Normal, CC and Vip each with a group name
     * plus high, normal and low channel names. Normal's priority keys omit the middle segment that
     * the CC and Vip keys have.
     */
    object NotificationChannels {
        object Email {
            object Silent {
                /**
                 * The returned string reflects the text source at call time. A channel or group
                 * created with it keeps that value until it is created again by the caller.
                 */
                @JvmStatic fun getChannelName() = "txt_chaynsapp_android_notificationChannels_email_silent".getTextString()
            }

            object Normal {
                /**
                 * The group key for Normal ends in group_to, which matches the group_cc and
                 * group_vip pattern of the sibling objects.
                 */
                @JvmStatic fun getGroupName() = "txt_chaynsapp_android_notificationChannels_email_group_to".getTextString()
                @JvmStatic fun getPriorityHighChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_priority_high".getTextString()

                @JvmStatic fun getPriorityNormalChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_priority_normal".getTextString()

                @JvmStatic fun getPriorityLowChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_priority_low".getTextString()
            }

            object CC {
                @JvmStatic fun getGroupName() = "txt_chaynsapp_android_notificationChannels_email_group_cc".getTextString()
                @JvmStatic fun getPriorityHighChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_cc_priority_high".getTextString()

                @JvmStatic fun getPriorityNormalChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_cc_priority_normal".getTextString()

                @JvmStatic fun getPriorityLowChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_cc_priority_low".getTextString()
            }

            object Vip {
                @JvmStatic fun getGroupName() = "txt_chaynsapp_android_notificationChannels_email_group_vip".getTextString()
                @JvmStatic fun getPriorityHighChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_vip_priority_high".getTextString()

                @JvmStatic fun getPriorityNormalChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_vip_priority_normal".getTextString()

                @JvmStatic fun getPriorityLowChannelName() =
                    "txt_chaynsapp_android_notificationChannels_email_vip_priority_low".getTextString()
            }

        }

        object Beacons {
            fun getChannelName() = "txt_chaynsapp_android_notificationChannels_beacons_channelName".getTextString()
        }

    }

    object Notifications {
        /**
         * A count of 1 takes both the count and the word from singular keys. Any other value,
         * including 0 or a negative number, uses the digits and the plural word. For example, 5
         * gives "5" with the plural word, and 0 gives "0" with the plural word.
         */
        fun getSummaryTitle(notificationCount: Int): String {
            // For exactly one, the count itself is a text entry rather than the digit, so the text
            // source decides how a single message count reads.
            val messageCount = if (notificationCount == 1) getMessageCountSingular() else notificationCount.toString()
            val messageWord = if (notificationCount == 1) getMessageWordSingular() else getMessageWordPlural()
            return "txt_chaynsapp_android_notifications_summaryTitle".getTextString(
                "##messageCount##" to messageCount,
                "##messageWord##" to messageWord
            )
        }

        /**
         * These three are private, so in the code here only getSummaryTitle reaches them. Each
         * call to getSummaryTitle therefore makes three lookups.
         */
        private fun getMessageWordSingular() = "txt_chaynsapp_android_notifications_messageWord_singular".getTextString()
        private fun getMessageWordPlural() = "txt_chaynsapp_android_notifications_messageWord_plural".getTextString()
        private fun getMessageCountSingular() = "txt_chaynsapp_android_notifications_messageCount_singular".getTextString()

        object Email {
            // A fallback text kept under the email notifications keys, separate from the action
            // texts below.
            fun getNoSubject() = "txt_chaynsapp_android_notifications_email_noSubject".getTextString()

            object Actions {
                // The three failure texts take the mail subject for ##subject##. In this object,
                // getAgree, getAgreeFailed, getMarkAsReadFailed and getDeleteFailed are
                // @JvmStatic, while getMarkAsRead and getDelete are not.
                @JvmStatic fun getAgreeFailed(subject: String) =
                    "txt_chaynsapp_android_notifications_email_actions_agree_failed".getTextString("##subject##" to subject)

                @JvmStatic fun getMarkAsReadFailed(subject: String) =
                    "txt_chaynsapp_android_notifications_email_actions_markAsRead_failed".getTextString("##subject##" to subject)

                fun getMarkAsRead() = "txt_chaynsapp_android_notifications_email_actions_markAsRead".getTextString()
                @JvmStatic fun getAgree() = "txt_chaynsapp_android_notifications_email_actions_agree".getTextString()
                fun getDelete() = "txt_chaynsapp_android_notifications_email_actions_delete".getTextString()
                @JvmStatic fun getDeleteFailed(subject: String) =
                    "txt_chaynsapp_android_notifications_email_actions_delete_failed".getTextString("##subject##" to subject)
            }
        }

        object Beacons {
            /**
             * Title and message for a beacon notification. The channel name lives in
             * NotificationChannels.Beacons.
             */
            fun getTitle() = "txt_chaynsapp_android_notifications_beacons_title".getTextString()
            fun getMessage() = "txt_chaynsapp_android_notifications_beacons_message".getTextString()
        }

    }

    /**
     * A permanent-scan on/off pair, three mode labels (normal, flash, zoom), two resolve error
     * texts and the camera permission texts with a settings button.
     */
    object QRScanner {
        fun getCodeFound() = "txt_chaynsapp_android_qrscanner_codeFound".getTextString()
        fun getPermanentScanOn() = "txt_chaynsapp_android_qrscanner_permanent_on".getTextString()
        fun getPermanentScanOff() = "txt_chaynsapp_android_qrscanner_permanent_off".getTextString()
        fun getModeNormal() = "txt_chaynsapp_android_qrscanner_mode_normal".getTextString()
        fun getModeFlash() = "txt_chaynsapp_android_qrscanner_mode_flash".getTextString()
        fun getModeZoom() = "txt_chaynsapp_android_qrscanner_mode_zoom".getTextString()
        fun getResolveError() = "txt_chaynsapp_android_qrscanner_resolveError".getTextString()
        /**
         * The network extra has its own key apart from getResolveError, so the two texts are
         * looked up independently.
         */
        fun getResolveErrorNetworkExtra() = "txt_chaynsapp_android_qrscanner_resolveError_networkExtra".getTextString()
        fun getNoCameraPermissions() = "txt_chaynsapp_android_qrscanner_noCameraPermissions".getTextString()
        fun getGoToSettingsBtn() = "txt_chaynsapp_android_qrscanner_goToSettingsBtn".getTextString()

        /**
         * Texts for scanning from an image file: one for a file error and one for an image without
         * a readable code.
         */
        object Scan {
            fun getImageFileNotFound() = "txt_chaynsapp_android_qrscanner_scan_fileError".getTextString()
            fun getNoCodeFound() = "txt_chaynsapp_android_qrscanner_scan_codeNotFound".getTextString()
        }
    }

    object ShareExtension {

        /**
         * The cancel button and the missing file permission text sit at the top level, while
         * upload errors and format errors are grouped below.
         */
        fun getCancelBtn() = "txt_chaynsapp_android_shareExtension_cancelBtn".getTextString()
        fun getNoFilePermissions() = "txt_chaynsapp_android_shareExtension_noFilePermissions".getTextString()

        object Upload {
            fun getDialogTitle() = "txt_chaynsapp_android_shareExtension_upload_dialogTitle".getTextString()

            // Eight distinct error texts. The two file-too-big cases have separate keys for the
            // intercom and David targets, so the caller must pick the one that matches its target.
            object Error {
                fun getUnknown() = "txt_chaynsapp_android_shareExtension_upload_error_unknown".getTextString()
                fun getNotLoggedIn() = "txt_chaynsapp_android_shareExtension_upload_error_login".getTextString()
                fun getOffline() = "txt_chaynsapp_android_shareExtension_upload_error_offline".getTextString()
                fun getCantReadData() = "txt_chaynsapp_android_shareExtension_upload_error_data".getTextString()
                fun getNoDavidServer() = "txt_chaynsapp_android_shareExtension_upload_error_davidServer".getTextString()
                fun getFileTooBigIntercom() =
                    "txt_chaynsapp_android_shareExtension_upload_error_fileTooBig_intercom".getTextString()

                fun getFileTooBigDavid() =
                    "txt_chaynsapp_android_shareExtension_upload_error_fileTooBig_david".getTextString()

                fun getFileEmpty() = "txt_chaynsapp_android_shareExtension_upload_error_fileEmpty".getTextString()
            }
        }

        /**
         * One general variant and two target-specific variants. The caller chooses which applies.
         */
        object InvalidFormat {
            fun getGeneral() = "txt_chaynsapp_android_shareExtension_invalidFormat_general".getTextString()
            fun getIntercom() = "txt_chaynsapp_android_shareExtension_invalidFormat_intercom".getTextString()
            fun getDavid() = "txt_chaynsapp_android_shareExtension_invalidFormat_david".getTextString()
        }

        /**
         * Title and description for choosing a share target.
         */
        object TargetChooser {
            fun getTitle() = "txt_chaynsapp_android_shareExtension_targetChooser_title".getTextString()
            fun getDescription() = "txt_chaynsapp_android_shareExtension_targetChooser_description".getTextString()
        }

    }

    object Tabs {

        /**
         * Labels for two tabs at the top level, with Albums grouped separately because its title
         * takes a parameter.
         */
        fun getDavid() = "txt_chaynsapp_shared_tab_david".getTextString()
        fun getMore() = "txt_chaynsapp_shared_tab_more".getTextString()

        object Albums {
            // This key uses the token ##location##, while Settings.About.getSectionTitle uses
            // ##locationName##. Each token must match its own stored text, so the two cannot be
            // swapped.
            fun getTitle(locationName: String) = "txt_chaynsapp_shared_tab_albums_title".getTextString(
                "##location##" to locationName
            )

            fun getSubtitle() = "txt_chaynsapp_shared_tab_albums_subtitle".getTextString()
        }
    }


    object ScreenRecord {
        @JvmStatic fun getNotificationTitle() = "txt_chaynsapp_android_screenRecord_notification_title".getTextString()
        @JvmStatic fun getNotificationDescription() = "txt_chaynsapp_android_screenRecord_notification_description".getTextString()
        @JvmStatic fun getStopBtn() = "txt_chaynsapp_android_screenRecord_notification_stopBtn".getTextString()
    }

    object Shortcuts {
        /**
         * The tab name fills ##tab##. It is non-null, so a Java caller passing null fails at the
         * parameter check.
         */
        fun getShortcutCreatedToast(tabName: String) = "txt_chaynsapp_android_shortcuts_toast_created".getTextString(
            "##tab##" to tabName
        )

        /**
         * A toast text that takes no parameter, unlike getShortcutCreatedToast.
         */
        fun getShortcutsNotSupportedToast() = "txt_chaynsapp_android_shortcuts_toast_notSupported".getTextString()

        /**
         * The short and long labels are separate keys, so each can have its own length in the text
         * source.
         */
        object QRScanner {
            fun getShortLabel() = "txt_chaynsapp_android_shortcuts_qrscanner_short".getTextString()
            fun getLongLabel() = "txt_chaynsapp_android_shortcuts_qrscanner_long".getTextString()
        }

    }

    /**
     * A topic label and three push type labels (display, vibration, sound).
     */
    object PushSettings {
        object PushTopics {
            fun getEmail() = "txt_chaynsapp_android_pushSettings_pushTopics_email".getTextString()
        }

        object PushTypes {
            fun getDisplay() = "txt_chaynsapp_android_pushSettings_pushTypes_display".getTextString()
            fun getVibration() = "txt_chaynsapp_android_pushSettings_pushTypes_vibration".getTextString()
            fun getSound() = "txt_chaynsapp_android_pushSettings_pushTypes_sound".getTextString()
        }
    }

    object ChaynsWebView {
        fun getSiteNotLoaded() = "txt_chaynsapp_android_chaynsWebView_siteNotLoaded".getTextString()
        @JvmStatic fun getNoAppToHandle() = "txt_chaynsapp_android_chaynsWebView_noAppToHandle".getTextString()
        fun getServerErrorGeneral() = "txt_chaynsapp_shared_server_error_general".getTextString()

        object VideoLoadingProgress {
            // Loading text shown for video progress. Its key sits under main rather than
            // chaynsWebView.
            fun getLoading() = "txt_chaynsapp_android_main_videoLoadingProgress_loading".getTextString()
        }
    }

    object SplashScreen {
        /**
         * A single splash screen error text.
         */
        fun getWebViewNotFound() = "txt_chaynsapp_android_splashScreen_webViewNotFound".getTextString()
    }

    object ImageSlider {
        /**
         * Two texts for the image slider: an error when an image does not load and a short word
         * from its own key.
         */
        fun getImageNotLoaded() = "txt_chaynsapp_android_imageSlider_imageNotLoaded".getTextString()
        fun getOf() = "txt_chaynsapp_android_imageSlider_of".getTextString()
    }

    object StartLogin {
        /**
         * Two texts for the start login flow.
         */
        fun getWhy() = "txt_chaynsapp_android_startLogin_why".getTextString()
        fun getNoNetwork() = "txt_chaynsapp_android_startLogin_noNetwork".getTextString()
    }

    object ForceLogin {
        /**
         * The only text for the forced login screen.
         */
        fun getDescription() = "txt_chaynsapp_android_forceLogin_description".getTextString()
    }

    object DocumentScanner {
        /**
         * Texts for a failed document upload and for a required login.
         */
        fun getUploadError() = "txt_chaynsapp_android_documentScanner_uploadError".getTextString()
        fun getRequireLogin() = "txt_chaynsapp_android_documentScanner_requireLogin".getTextString()
    }

    object FileViewHelper {
        /**
         * A download error and the label for opening an attachment.
         */
        fun getDownloadError() = "txt_chaynsapp_android_fileViewHelper_downloadError".getTextString()
        fun getOpenAttachment() = "txt_chaynsapp_android_fileViewHelper_openAttachment".getTextString()
    }

    /**
     * The notification texts use android keys and the dialog texts use shared keys. The first five
     * getters serve the service notification and its actions, and the last four a dialog with OK
     * and cancel.
     */
    object LocationTrackingService {
        fun getDefaultNotificationTitle() =
            "txt_chaynsapp_android_locationTrackingService_defaultNotificationTitle".getTextString()

        fun getDefaultNotificationText() =
            "txt_chaynsapp_android_locationTrackingService_defaultNotificationText".getTextString()

        fun getNotificationStopActionText() =
            "txt_chaynsapp_android_locationTrackingService_defaultNotificationStopActionText".getTextString()

        fun getErrorNotificationText() =
            "txt_chaynsapp_android_locationTrackingService_errorNotificationText".getTextString()

        fun getErrorNotificationActionRetry() =
            "txt_chaynsapp_android_locationTrackingService_errorNotificationActionRetry".getTextString()

        fun getDefaultDialogTitle() =
            "txt_chaynsapp_shared_locationTrackingService_defaultDialogTitle".getTextString()

        fun getDefaultDialogText() =
            "txt_chaynsapp_shared_locationTrackingService_defaultDialogText".getTextString()

        fun getDefaultDialogOkBtn() =
            "txt_chaynsapp_shared_locationTrackingService_defaultDialogOkBtn".getTextString()

        fun getDefaultDialogCancelBtn() =
            "txt_chaynsapp_shared_locationTrackingService_defaultDialogCancelBtn".getTextString()
    }
    /**
     * Text and the two buttons of a custom location settings dialog. The dialog's logic sits with
     * its caller.
     */
    object Location{
        fun getSettingCustomDialogText() = "txt_chaynsapp_android_location_setting_custom_dialog_text".getTextString()
        fun getSettingCustomDialogAccept() = "txt_chaynsapp_android_location_setting_custom_dialog_accept".getTextString()
        fun getSettingCustomDialogCancel() = "txt_chaynsapp_android_location_setting_custom_dialog_cancel".getTextString()
    }
}
