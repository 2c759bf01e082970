/*
 * Public pair of an integer plan code and a soc code, defaulting to -1 and the empty string,
 * printed by toString.
 */
package app.vtr;

public class SocPlanMapper {
    public int planCode = -1;
    public String socCode = "";

    @Override
    public String toString() {
        return "SocToVttPlanMapper{" +
                "PlanCode=" + planCode +
                ", SocCode='" + socCode + '\'' +
                '}';
    }
}
