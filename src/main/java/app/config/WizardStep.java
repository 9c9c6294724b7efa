/*
 * Describes one wizard step as a page code, a label resource with format arguments, and an action.
 * Runner steps carry code to run instead of a label.
 */
package app.config;

import app.network.ErrorCode;

public class WizardStep {

    public enum StepAction {
        NOTHING, PREV_PAGE, RUNNER, FINISH, 
    }

    public interface StepRunner {
        public void run();
    }
    private ErrorCode page;
    private int labelRes;
    private String[] args;
    private StepAction action;
    private StepRunner runner;

    /**
     * Starts at -1, and nothing in this class changes it.
     */
    private int index = -1;

    /**
     * Steps built without an explicit action get NOTHING.
     */
    public WizardStep(ErrorCode page, int labelRes, String... args) {
        this.page = page;
        this.labelRes = labelRes;
        this.args = args;
        this.action = StepAction.NOTHING;
    }

    public WizardStep(ErrorCode page, StepAction action, int labelRes, String... args) {
        this.page = page;
        this.labelRes = labelRes;
        this.args = args;
        this.action = action;
    }

    /**
     * Runner steps get labelRes -1 and null args, and their action is always RUNNER.
     */
    public WizardStep(ErrorCode page, StepRunner runner) {
        this.page = page;
        this.labelRes = -1;
        this.action = StepAction.RUNNER;
        this.runner = runner;
    }

    public StepAction getAction() {
        return action;
    }

    public String[] getArgs() {
        return args;
    }

    public ErrorCode getPage() {
        return page;
    }

    public StepRunner getRunner() {
        return runner;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getIndex() {
        return index;
    }

}
