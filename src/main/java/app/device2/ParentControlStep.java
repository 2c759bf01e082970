/*
 * State machine step that only records the machine passed to execute; it never releases or stops
 * that machine, and onTick does nothing.
 */
package app.device2;

import app.telephony.StateMachine;

import netstate.BaseStateMachine;

public class ParentControlStep extends StateMachine {
    BaseStateMachine callback = null;

    public ParentControlStep() {
        super(9);
    }

    @Override
    public void execute(BaseStateMachine machine) {
        this.callback = machine;
    }

    @Override
    public String getName() {
        return "ParentControl";
    }

    @Override
    public void onTick(BaseStateMachine cntx) {
    }
}
