package mms;

import app.vtr.VttPlan;
import app.vtr.VttService;

/**
 * Answers plan questions from the transcription plans the carrier server last sent. A plan the
 * server did not list is unknown and never counts as paid.
 */
public class PlanCatalog {

    public static boolean isKnownPlan(int planCode) {
        return VttService.getInstance().findPlanByCode(planCode) != null;
    }

    /**
     * True when the listed plan carries a price above zero, e.g. "$2.99"; a free or unlisted plan
     * gives false.
     */
    public static boolean isPaidPlanId(int planId) {
        VttPlan plan = VttService.getInstance().findPlanByCode(planId);
        if (plan == null || plan.price == null) {
            return false;
        }
        String amount = plan.price.replaceAll("[^0-9.]", "");
        try {
            return !amount.isEmpty() && Double.parseDouble(amount) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
