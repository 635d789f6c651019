/*
 * Shows an about panel in the shared bottom-sheet dialog. It inflates the about layout, sets the
 * version label from a fixed string, and fills a vertical list with one row per library.
 * LibraryAdapter reads the titles array once, when it is built. It reads the matching body array
 * on each bind and renders that body as HTML with links.
 */
package com.nordafen.miwallpaper.flag;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordafen.view.ViewUtils;

public class AboutFragment extends FlagDialogFragment
{
  public static AboutFragment newInstance()
  {
    return new AboutFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The base call fetches settings and registers the shared preference listener. Its returned
    // view is discarded in favour of the about layout.
    super.onCreateView(inflater, container, savedInstanceState);

    final View view = inflater.inflate(R.layout.fragment_about, container);

    final RecyclerView libraries = view.findViewById(R.id.libraries);
    libraries.setAdapter(new LibraryAdapter(view.getContext()));
    libraries.setLayoutManager(new LinearLayoutManager(view.getContext()));
    final TextView versionView = view.findViewById(R.id.aboutVersion);
    versionView.setText("1.1.16");
    return view;
  }

  private static class LibraryViewHolder extends RecyclerView.ViewHolder
  {
    public LibraryViewHolder(View itemView)
    {
      super(itemView);
    }
  }

  /**
   * Rows come from two parallel string arrays indexed by the same position. The bodies array must
   * have at least as many entries as the titles array, or binding throws
   * ArrayIndexOutOfBoundsException.
   */
  private static class LibraryAdapter extends RecyclerView.Adapter<LibraryViewHolder>
  {
    private String[] titles;

    public LibraryAdapter(Context context)
    {
      super();
      // The titles are read once here, so getItemCount() stays fixed for the adapter's life.
      titles = context.getResources().getStringArray(R.array.aboutLibrariesTitles);
    }

    public LibraryViewHolder createHolder(ViewGroup parent, int viewType)
    {
      return new LibraryViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_about_library_item, parent, false));
    }

    public void bindHolder(LibraryViewHolder holder, int position)
    {
      final Context context = holder.itemView.getContext();
      ((TextView) holder.itemView.findViewById(R.id.title)).setText(titles[position]);
      // The bodies array is fetched from resources on every bind and indexed by the row position.
      ViewUtils.setHtmlWithLinks(
        context,
        holder.itemView.findViewById(R.id.body),
        context.getResources().getStringArray(R.array.aboutLibrariesBodies)[position]);
    }

    @Override
    public int getItemCount()
    {
      return titles.length;
    }

    @Override
    public void onBindViewHolder(LibraryViewHolder holder, int position)
    {
      bindHolder(holder, position);
    }

    @Override
    public LibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return createHolder(parent, viewType);
    }
  }
}
