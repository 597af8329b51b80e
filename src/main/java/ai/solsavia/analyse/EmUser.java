/*
 * Collects optional profile fields for one user through chained setters. On track(), it sends the
 * fields that are set to AnalyseManager as one "#user_set" operation. Only the email setter
 * validates its input. track() runs on the caller's thread, skips the call entirely when no field
 * is set, and swallows any error.
 */
package ai.solsavia.analyse;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.analytics.PushUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * 用户对象.
 */
@Keep
public class EmUser {

    /**
     * Int codes for Gender; Gender.value() and Gender.of convert between the two.
     */
    @Keep
    public static class GenderValue {
        /** UNKNOWN：未知，默认值 */
        public static final int UNKNOWN = 0;
        /** MALE：男 */
        public static final int MALE = 1;
        /** FEMALE ：女 */
        public static final int FEMALE = 2;
        /** OTHER ：其他 */
        public static final int OTHER = 3;

        private GenderValue() {}
    }

    /** 性别 */
    @Keep
    public enum Gender {
        UNKNOWN(GenderValue.UNKNOWN),
        MALE(GenderValue.MALE),
        FEMALE(GenderValue.FEMALE),
        OTHER(GenderValue.OTHER);

        private final int value;
        Gender(int value) {
            this.value = value;
        }
        public int value() {
            return this.value;
        }

        /**
         * Maps a code back to Gender. 0 and any unknown code, such as 7 or -1, give UNKNOWN, so
         * of(value()) returns the same constant for every Gender.
         */
        public static Gender of(int value) {
            switch (value) {
                case GenderValue.MALE:
                    return MALE;
                case GenderValue.FEMALE:
                    return FEMALE;
                case GenderValue.OTHER:
                    return OTHER;
                default:
                    return UNKNOWN;
            }
        }
    }

    private String mFirstName;
    private String mLastName;
    private String mFullName;
    /**
     * Null until setGender is called, and left out of the payload while null. An explicitly set
     * UNKNOWN is sent as 0.
     */
    private Gender mGender;
    private String mEmail;
    private String mPhone;
    private Date mDateOfBirth;

    public EmUser() {}

    /**
     * 用户的first name
     * @param firstName first name
     */
    public EmUser setFirstName(String firstName) {
        this.mFirstName = firstName;
        return this;
    }

    /**
     * 用户的last name
     * @param lastName last name
     */
    public EmUser setLastName(String lastName) {
        this.mLastName = lastName;
        return this;
    }

    /**
     * 用户的 full name
     * @param fullName full name
     */
    public EmUser setFullName(String fullName) {
        this.mFullName = fullName;
        return this;
    }

    /**
     * 用户性别, 需要使用{@link EmUser.Gender}类型
     * @param mGender gender
     */
    public EmUser setGender(Gender mGender) {
        this.mGender = mGender;
        return this;
    }

    /**
     * 用户的email, 会检查格式，格式不正确时忽略
     * @param email email 为正确的格式
     */
    public EmUser setEmail(String email) {
        // Ends up false for null input and for any exception from the pattern match, so only a
        // full match of PushUtils.emailPattern is stored.
        boolean valid;
        if (email != null) {
            try {
                valid = PushUtils.INSTANCE.getEmailPattern().matcher(email).matches();
            } catch (Throwable e) {
                valid = false;
            }
        } else {
            valid = false;
        }
        // An invalid value is only logged. The previously stored email is kept, not cleared, so
        // setEmail(null) cannot remove an email.
        if (valid) {
            this.mEmail = email;
        } else {
            DevLogKt.logW("EmUser setEmail return, Invalid email: " + email);
        }
        return this;
    }

    /**
     * 用户的 phone number
     * @param mPhone phone number
     */
    public EmUser setPhone(String mPhone) {
        this.mPhone = mPhone;
        return this;
    }

    /**
     * 用户生日
     * @param date 生日
     */
    public EmUser setDateOfBirth(Date date) {
        this.mDateOfBirth = date;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "EmUser{" +
                "firstName='" + mFirstName + '\'' +
                ", lastName='" + mLastName + '\'' +
                ", fullName='" + mFullName + '\'' +
                ", gender=" + mGender +
                ", email='" + mEmail + '\'' +
                ", phone='" + mPhone + '\'' +
                ", dateOfBirth=" + mDateOfBirth +
                '}';
    }

    public void track() {
        try {
            JSONObject props = new JSONObject();
            // Each field is added only when non-null, so fields that were never set are absent
            // rather than sent as empty values.
            if (mFirstName != null) {
                props.put("#first_name", mFirstName);
            }
            if (mLastName != null) {
                props.put("#last_name", mLastName);
            }
            if (mFullName != null) {
                props.put("#full_name", mFullName);
            }
            if (mGender != null) {
                // Gender is sent as its int code; FEMALE, for example, is sent as 2.
                props.put("#gender", mGender.value());
            }
            if (mEmail != null) {
                props.put("#email", mEmail);
            }
            if (mPhone != null) {
                props.put("#phone", mPhone);
            }
            if (mDateOfBirth != null) {
                // The Date object itself is stored, not a formatted string.
                props.put("#dob", mDateOfBirth);
            }

            // When nothing is set, no operation is sent, only a debug log.
            if (props.length() == 0) {
                DevLogKt.logD("EmUser track user return, no attribute change.");
                return;
            }

            // Sent synchronously through userOperation; unlike EmAdRevenue.track, this call is not
            // handed to a background thread here.
            AnalyseManager.getInstance().userOperation("#user_set", props);
        } catch (Throwable th) {
            // 忽略异常
        }
    }
}
