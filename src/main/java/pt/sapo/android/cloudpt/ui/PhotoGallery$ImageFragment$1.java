package pt.sapo.android.cloudpt.ui;

import android.view.View;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Any tap on the photo toggles the action bar; tap position is ignored, and the host activity must
 * be a PhotoGallery.
 */
class PhotoGallery$ImageFragment$1
  implements PhotoViewAttacher.OnPhotoTapListener
{
  final PhotoGallery.ImageFragment fragment;

  PhotoGallery$ImageFragment$1(PhotoGallery.ImageFragment fragment)
  {
    this.fragment = fragment;
  }

  public void onPhotoTap(View view, float x, float y)
  {
    ((PhotoGallery)this.fragment.getActivity()).toggleActionBar(null);
  }
}
