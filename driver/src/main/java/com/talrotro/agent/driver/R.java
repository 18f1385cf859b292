package com.talrotro.agent.driver;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages.
 */
interface R {

    R messages = new R() {

        private final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.talrotro.agent.driver.messages");

        @Override
        public String couldNotFind(String path) {
            return MessageFormat.format(BUNDLE.getString("could.not.find.0"), path);
        }

        @Override
        public String openServiceManagerFailed(int error) {
            return MessageFormat.format(BUNDLE.getString("open.service.manager.failed.0"), String.format("0x%08X", error));
        }

        @Override
        public String couldNotInstall() {
            return BUNDLE.getString("could.not.install.driver");
        }

        @Override
        public String couldNotUninstall() {
            return BUNDLE.getString("could.not.uninstall.driver");
        }

        @Override
        public String couldNotCreateService(int error) {
            return MessageFormat.format(BUNDLE.getString("could.not.create.service.0"), String.format("0x%08X", error));
        }

        @Override
        public String couldNotOpenService(int error) {
            return MessageFormat.format(BUNDLE.getString("could.not.open.service.0"), String.format("0x%08X", error));
        }

        @Override
        public String couldNotStartService(int error) {
            return MessageFormat.format(BUNDLE.getString("could.not.start.service.0"), String.format("0x%08X", error));
        }

        @Override
        public String couldNotStopService(int error) {
            return MessageFormat.format(BUNDLE.getString("could.not.stop.service.0"), String.format("0x%08X", error));
        }

        @Override
        public String couldNotDeleteService(int error) {
            return MessageFormat.format(BUNDLE.getString("could.not.delete.service.0"), String.format("0x%08X", error));
        }

        @Override
        public String couldNotOpenDriverDevice(int error) {
            return MessageFormat.format(BUNDLE.getString("could.not.open.driver.device.0"), String.format("0x%08X", error));
        }

        @Override
        public String couldNotGetOpenFiles(int error) {
            return MessageFormat.format(BUNDLE.getString("could.not.get.open.files.0"), String.format("0x%08X", error));
        }
    };

    String couldNotFind(String path);

    String openServiceManagerFailed(int error);

    String couldNotInstall();

    String couldNotUninstall();

    String couldNotCreateService(int error);

    String couldNotOpenService(int error);

    String couldNotStartService(int error);

    String couldNotStopService(int error);

    String couldNotDeleteService(int error);

    String couldNotOpenDriverDevice(int error);

    String couldNotGetOpenFiles(int error);
}
