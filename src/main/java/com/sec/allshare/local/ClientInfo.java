package com.sec.allshare.local;

/**
 * The Class ClientInfo is used to get client access information.
 */
public abstract class ClientInfo {

        /**
         * Protected so only subclasses construct it. Applications receive instances through
         * LocalProvider.getClientList and the client callbacks of ILocalProviderEventListener.
         */
        protected ClientInfo(){

        }

        /** Gets the client address.
        * @return String
        */
        public abstract String getAddress();

        /** Gets the client port.
         * @return int
         */
        public abstract int getPort();

        /** Gets the client MAC address.
         * @return String
         */
        public abstract String getMAC();

        /** Gets the client user agent.
         * @return String
         */
        public abstract String getUserAgent();

        /** Gets permission information of whether client is allowed or not
         * @return true = allowed, false = not allowed
         */
        public abstract boolean isAllowed();
}
