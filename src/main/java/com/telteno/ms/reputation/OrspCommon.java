/*
 * Non-instantiable holder for the names the reputation service uses.
 */
package com.telteno.ms.reputation;

/**
 * Names shared with the reputation service.
 */
public final class OrspCommon {

    private OrspCommon() {
    }

    /** The web categories of the reputation service, with the code that stands for each. */
    public enum OrspCategory {
        ADULT("adult"),
        DRUGS("drugs"),
        ALCOHOL_AND_TOBACCO("alcohol_and_tobacco"),
        DISTURBING("disturbing"),
        ABORTION("abortion"),
        CULTS("cults"),
        OCCULTS("occults"),
        SELFHARM("selfharm"),
        GAMBLING("gambling"),
        ILLEGAL("illegal"),
        HACKING("hacking"),
        WAREZ("warez"),
        HATE("hate"),
        VIOLENCE("violence"),
        WEAPONS("weapons"),
        MILITARY("military"),
        DATING("dating"),
        SHOPPING("shopping"),
        AUCTIONS("auctions"),
        BLOGS("blogs"),
        NEWS("news"),
        CHAT("chat"),
        FORUM("forum"),
        SOCIAL_NETWORKING("social_networking"),
        /**
         * UNKNOWN is iterated like every other constant, so parental control can block it as well.
         */
        UNKNOWN("unknown");

        /**
         * This lowercase code serves twice in WebReputationManager: as the rule id sent in the
         * rule sets and as the key into the parental control settings. It must therefore match the
         * service's names exactly.
         */
        public final String code;

        OrspCategory(String code) {
            this.code = code;
        }
    }
}
