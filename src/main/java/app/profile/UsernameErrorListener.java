package app.profile;

import p5.o_2;
import p5.t_2;

/**
 * A failed request only hides the spinner. The dialog stays open with no error text.
 */
public class UsernameErrorListener implements o_2.a_2 {

    public final UsernameTaskListener taskListener;


    public UsernameErrorListener(UsernameTaskListener usernameTaskListener) {
        this.taskListener = usernameTaskListener;
    }

    @Override
    public void a(t_2 volleyError) {
        this.taskListener.dialog.hideLoading();
    }

}
