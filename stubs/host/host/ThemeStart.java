/*
 * The theme store page's start here. No screen of this part of the program shows the page, so
 * this plays the screen that would: it starts the store server stand-in on this machine, points
 * the app at it, hosts both kinds of ThemeStoreFragment in an activity as a pager does (made
 * visible, then added) and prints what each page shows.
 *
 *   mvn -q test-compile exec:exec -Dstart=host.ThemeStart [-Ddata=DATA_DIR]
 */
package host;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garleria.dreamstore.R;
import com.garleria.widget.mul_store.fragment.ThemeStoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeStart {

    public static void main(String[] args) throws Exception {
        Start.run(ThemeStart.class, args);
    }

    @Test
    public void showThemeStore() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ThemeStoreFragment[] pages = {ThemeStoreFragment.newInstance(1), ThemeStoreFragment.newInstance(2)};
        for (ThemeStoreFragment page : pages) {
            page.setUserVisibleHint(true);
        }
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pages[0])
                .add(android.R.id.content, pages[1]).commitNow();
        for (int i = 0; i < pages.length; i++) {
            RecyclerView list = (RecyclerView) pages[i].getView().findViewById(R.id.recycler_view);
            TextView text = (TextView) pages[i].getView().findViewById(R.id.load_error_text);
            // Each page is waited for until it shows items or its error text; after the 5 s that
            // idleUntil allows, it prints whatever is there.
            Start.idleUntil(() -> list.getAdapter().getItemCount() > 0 || text.getVisibility() == View.VISIBLE);
            System.out.println("Theme store page " + (i + 1) + ": " + list.getAdapter().getClass().getSimpleName()
                    + ", " + ((GridLayoutManager) list.getLayoutManager()).getSpanCount() + " columns");
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                View cell = list.findViewHolderForAdapterPosition(position).itemView;
                System.out.println("  " + ((TextView) cell.findViewById(R.id.theme_name)).getText());
            }
            if (text.getVisibility() == View.VISIBLE) {
                System.out.println("  " + text.getText());
            }
        }
    }
}
