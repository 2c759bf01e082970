package subscription;

/**
 * What an account has: the basic voicemail, premium within its free trial, or paid premium.
 */
public enum SubscriptionType {
    BASIC,
    FREE_TRIAL_PREMIUM,
    PREMIUM
}
