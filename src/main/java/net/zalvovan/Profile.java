/*
 * Holds the Gender enum, which maps a channel's free-text gender onto three fixed constants.
 */
package net.zalvovan;

/**
 * Profile values shared by the channels' profiles.
 */
public class Profile {

    /**
     * A channel's gender value: "M"/"male" and "F"/"female" in any case; anything else, or none,
     * is OTHER.
     */
    public enum Gender {
        MALE("male"),
        FEMALE("female"),
        OTHER("other");

        /**
         * The field only shadows the name: name() still returns the identifier, such as "MALE",
         * while getName returns "male".
         */
        private final String name;

        Gender(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static Gender getGender(String value) {
            if ("M".equalsIgnoreCase(value) || MALE.name.equalsIgnoreCase(value)) {
                return MALE;
            } else if ("F".equalsIgnoreCase(value) || FEMALE.name.equalsIgnoreCase(value)) {
                return FEMALE;
            }
            return OTHER;
        }
    }
}
