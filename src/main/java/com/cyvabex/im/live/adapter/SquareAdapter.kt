/*
 * Feeds a RecyclerView of live rooms, optionally preceded by two header rows: a banner carousel
 * and a bar of three action buttons. When hasBanner is true, adapter positions are shifted by two
 * relative to the rooms list, and getItemCount, getItemViewType, getRoom and toDataPosition all
 * apply that same offset. Callers load data through setRooms and setBanners and attach click
 * listeners through the public listener fields. Binding dispatches by view type to one of three
 * bind methods. Rooms without a cover image get a placeholder card background that stays fixed per
 * liveId across rebinds.
 */
package com.cyvabex.im.live.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.cyvabex.im.R
import com.cyvabex.im.call.listener.OnItemSelectListener
import com.cyvabex.im.group.ui.creat.GroupTagCache
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.fresco.image.ImageOptions
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.bean.LiveNotice
import com.cyvabex.im.live.bean.LiveRoomConfig
import com.cyvabex.im.live.widget.FDBanner
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils

class SquareAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val logTag = "[SquareAdapter]"
    var hasBanner = false // 为 true 时前两行为横幅和标签栏

    private val bannerViewType = 1
    private val tabViewType = 2
    private val roomViewType = 3

    /**
     * Two rooms sit side by side, so each cover is half of the screen width minus 48dp. For
     * example, if 48dp converts to 144px on a 1080px-wide screen, each square cover is (1080 -
     * 144) / 2 = 468px.
     */
    private val roomWidth =
        (DisplayUtils.getScreenSize(context).x - DisplayUtils.dpToPxDefault(48f)) / 2

    private val rooms = ArrayList<LiveRoomConfig>()
    private val banners = ArrayList<LiveNotice>()

    private val cardBackgrounds = listOf(
        R.drawable.live_bg_card_01,
        R.drawable.live_bg_card_02,
        R.drawable.live_bg_card_03,
        R.drawable.live_bg_card_04
    )

    /**
     * Maps a room's liveId to the drawable resource returned by nextCardBackground, so a coverless
     * room keeps the same card when its row is recycled and rebound.
     */
    private val cardIndexByOwnerId = mutableMapOf<Long, Int>()
    /**
     * Starts at 0, so the very first placeholder is never the first card.
     */
    private var lastCardIndex: Int = 0

    // 随机选取一个与上次不同的卡片背景
    private fun nextCardBackground(): Int {
        // Excluding the previous pick means two consecutive picks never match. For example, after
        // index 2 the candidates are 0, 1 and 3.
        val indices = mutableListOf(0, 1, 2, 3).apply { remove(lastCardIndex) }
        lastCardIndex = indices.random()
        return cardBackgrounds[lastCardIndex]
    }

    /**
     * Reads the click position from the holder at click time, so the callback receives an adapter
     * position. That position includes the two header rows when hasBanner is set, and
     * toDataPosition converts it to a rooms index.
     */
    var itemListener: OnItemSelectListener? = null
    var randomListener: View.OnClickListener? = null
    var matchListener: View.OnClickListener? = null
    var createListener: View.OnClickListener? = null

    fun getRoomCount(): Int = rooms.size

    /**
     * A null list is ignored and the current rooms are kept, while an empty list clears them.
     */
    fun setRooms(list: List<LiveRoomConfig>?) {
        list?.let {
            rooms.clear()
            rooms.addAll(it)
            notifyDataSetChanged()
        }
    }

    /**
     * Only position 0 is refreshed, which is where the banner row sits when hasBanner is true. The
     * rooms list is not touched.
     */
    fun setBanners(list: List<LiveNotice>?) {
        list?.let {
            banners.clear()
            banners.addAll(it)
            notifyItemChanged(0)
        }
    }

    fun toDataPosition(position: Int): Int {
        // For example, with hasBanner set, adapter position 2 maps to rooms index 0.
        return if (hasBanner) position - 2 else position
    }

    override fun getItemCount(): Int {
        // For example, 5 rooms with hasBanner set gives 7 rows.
        return if (hasBanner) rooms.size + 2 else rooms.size
    }

    fun getRoom(index: Int): LiveRoomConfig? {
        // Uses direct list access, so an index outside the rooms range throws rather than
        // returning null. Header positions 0 and 1 would map to negative indices, which is why
        // this is only reached for room rows.
        return if (hasBanner) rooms[index - 2] else rooms[index]
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasBanner) {
            when (position) {
                0 -> bannerViewType
                1 -> tabViewType
                else -> roomViewType
            }
        } else {
            roomViewType
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than banner or tab also falls through to a room holder.
        if (viewType == roomViewType) {
            val v =
                LayoutInflater.from(context).inflate(R.layout.live_square_item_room, parent, false)
            return RoomViewHolder(v)
        }
        if (viewType == bannerViewType) {
            val v =
                LayoutInflater.from(context)
                    .inflate(R.layout.live_square_item_banner, parent, false)
            return BannerViewHolder(v)
        }
        if (viewType == tabViewType) {
            val v = LayoutInflater.from(context).inflate(R.layout.live_square_item_tab, parent, false)
            return TabViewHolder(context, v)
        }
        val v =
            LayoutInflater.from(context).inflate(R.layout.live_square_item_room, parent, false)
        return RoomViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder type checks skip binding when the holder does not match the view type
        // computed for this position.
        when (getItemViewType(position)) {
            bannerViewType -> {
                if (holder is BannerViewHolder) {
                    bindBanner(holder)
                }
            }
            tabViewType -> {
                if (holder is TabViewHolder) {
                    bindTab(holder)
                }
            }
            roomViewType -> {
                if (holder is RoomViewHolder) {
                    bindRoom(holder, position)
                }
            }
        }
    }

    private fun bindBanner(holder: BannerViewHolder) {
        val layoutParams = holder.itemView.layoutParams
        // With no banners, the row is collapsed to zero height instead of being removed, so the
        // two-row offset used for rooms stays correct.
        if (banners.size == 0) {
            layoutParams.height = 0
            holder.itemView.layoutParams = layoutParams
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.itemView.layoutParams = layoutParams
            holder.banner.setBannerInfos(banners)
        }
    }

    private fun bindTab(holder: TabViewHolder) {
        // Each lambda reads the listener field when clicked, so listeners assigned after binding
        // still take effect. A listener that is null at click time does nothing.
        holder.createLayout?.setOnClickListener { createListener?.onClick(it) }
        holder.matchLayout?.setOnClickListener { matchListener?.onClick(it) }
        holder.randomLayout?.setOnClickListener { randomListener?.onClick(it) }
        // ThemeUtils.getPrimaryTextColor supplies a color resource id, which is resolved here and
        // reapplied on every bind so the text follows the current theme.
        holder.randomText.setTextColor(
            context.resources.getColor(
                ThemeUtils.getPrimaryTextColor()
            )
        )
        holder.matchText.setTextColor(
            context.resources.getColor(
                ThemeUtils.getPrimaryTextColor()
            )
        )
        holder.createText.setTextColor(
            context.resources.getColor(
                ThemeUtils.getPrimaryTextColor()
            )
        )
    }

    private fun bindRoom(holder: RoomViewHolder, position: Int) {
        FriendiumLog.verbose("$logTag [bindSquareInfo] position:$position")
        val info = getRoom(position)
        info?.let {
            var showPrivate = false
            val coverParams = holder.coverImage.layoutParams as RelativeLayout.LayoutParams
            coverParams.width = roomWidth
            coverParams.height = roomWidth
            holder.coverImage.layoutParams = coverParams

            val options = ImageOptions()

            // An empty cover means the room gets a placeholder card plus the owner avatar. It also
            // hides the shadow further down.
            if (TextUtils.isEmpty(it.cover)) {
                showPrivate = true
                // Reuses the card already stored for this liveId. Only a first-seen room draws a
                // new card, which also updates lastCardIndex.
                if (cardIndexByOwnerId.containsKey(it.liveId)) {
                    options.apply {
                        resourceId = cardIndexByOwnerId[it.liveId]!!
                    }
                } else {
                    val index = nextCardBackground()
                    options.apply {
                        resourceId = index
                    }
                    cardIndexByOwnerId[it.liveId] = index
                }
            } else {
                options.apply {
                    url = it.cover
                }
            }


            options.apply {
                cornerRadius = DisplayUtils.dpToPxDefault(12f)
            }

            FrescoUtils.displayRequest(options, holder.coverImage)

            if (showPrivate) {

                holder.ownerAvatar.visibility = View.VISIBLE

                val avatarOptions = ImageOptions()

                // The owner avatar is taken from the notice field. When that field is empty, the
                // default rectangular avatar resource is used.
                if (TextUtils.isEmpty(it.notice)) {
                    avatarOptions.apply {
                        resourceId = R.drawable.all_avatar_user_default_rect
                    }
                } else {
                    avatarOptions.apply {
                        url = it.notice
                    }
                }
                avatarOptions.apply {
                    circle = true
                }
                FrescoUtils.displayRequest(avatarOptions, holder.ownerAvatar)
            } else {
                holder.ownerAvatar.visibility = View.GONE
            }

            holder.animationView.visibility = if (it.isFree) View.VISIBLE else View.GONE
            // The shadow appears only on free rooms that have a real cover image.
            holder.shadowView.visibility =
                if (it.isFree && !showPrivate) View.VISIBLE else View.GONE

            holder.tagText.visibility = if (TextUtils.isEmpty(it.url)) View.GONE else View.VISIBLE
            holder.tagText.text = it.url

            // The room's status value is used as the key into GroupTagCache. When no tag is found,
            // the type label is hidden.
            val tag = GroupTagCache.getInstance().getTag(it.status)
            val typeName = tag?.tagName
            holder.typeText.visibility = if (TextUtils.isEmpty(typeName)) View.GONE else View.VISIBLE
            holder.typeText.text = typeName

            EmojiUtils.setEmojiText(it.title, holder.nameText)
            // The members count label shows the room's type field.
            holder.membersText.text = it.type.toString()

            val avatars = it.tags
            // holder.avatars holds four views, so the loop below shows at most the first four
            // entries of tags.
            holder.showAvatars(avatars.size)

            for (index in 0 until minOf(avatars.size, holder.avatars.size)) {
                if (TextUtils.isEmpty(avatars[index])) {
                    FrescoUtils.setAvatarResource(
                        R.drawable.all_avatar_user_default,
                        holder.avatars[index]
                    )
                } else {
                    FrescoUtils.loadAvatarUrl(
                        AppUtils.addImageSuffix(
                            avatars[index],
                            0
                        ), holder.avatars[index]
                    )
                }
            }
            holder.itemView.setOnClickListener {
                itemListener?.onItemSelect(it, holder.adapterPosition)
            }
            val overlap = holder.itemView.layoutParams as RecyclerView.LayoutParams
            // Only the last row gets a 16dp bottom gap. Other rows reset the margin to 0
            // explicitly, because recycled holders keep the margin from a previous bind.
            if (position == itemCount - 1) {
                overlap.bottomMargin = DisplayUtils.dpToPxDefault(16f)
            } else {
                overlap.bottomMargin = 0
            }
            holder.itemView.layoutParams = overlap
        }

        // Runs outside the let block, so colours are set even when getRoom returns null.
        if (ThemeUtils.isNightMode()) {

            holder.nameText.setTextColor(Color.WHITE)
            holder.coverImage.setBackgroundResource(R.drawable.bg_live_room_cover_night)
        } else {
            holder.nameText.setTextColor(Color.BLACK)
            holder.coverImage.setBackgroundResource(R.drawable.bg_live_room_cover)
        }
    }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Throws NullPointerException if the inflated layout lacks this id.
         */
        val banner: FDBanner = itemView.findViewById<FDBanner>(R.id.live_banner)!!
    }

    class TabViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The three button containers are nullable, and bindTab skips any that are absent. The
         * three texts below are required and throw if missing.
         */
        val randomLayout: View? = itemView.findViewById(R.id.layout_random)

        val matchLayout: View? = itemView.findViewById(R.id.layout_match)

        val createLayout: View? = itemView.findViewById(R.id.layout_create)

        val randomText: TextView = itemView.findViewById<TextView>(R.id.txt_btn_random)!!
        val matchText: TextView = itemView.findViewById<TextView>(R.id.txt_btn_match)!!
        val createText: TextView = itemView.findViewById<TextView>(R.id.txt_btn_create)!!

    }

    class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tagText: TextView = itemView.findViewById<TextView>(R.id.live_txt_tag)!!

        val typeText: TextView = itemView.findViewById<TextView>(R.id.live_txt_type)!!

        val coverImage: MLDraweeView = itemView.findViewById<MLDraweeView>(R.id.live_img_cover)!!

        val shadowView: View = itemView.findViewById<View>(R.id.live_room_shadow)!!

        val ownerAvatar: MLDraweeView = itemView.findViewById<MLDraweeView>(R.id.img_avatar)!!

        private val avatar1: MLDraweeView = itemView.findViewById<MLDraweeView>(R.id.live_img_avatar_01)!!

        private val avatar2: MLDraweeView = itemView.findViewById<MLDraweeView>(R.id.live_img_avatar_02)!!

        private val avatar3: MLDraweeView = itemView.findViewById<MLDraweeView>(R.id.live_img_avatar_03)!!

        private val avatar4: MLDraweeView = itemView.findViewById<MLDraweeView>(R.id.live_img_avatar_04)!!

        val animationView: LottieAnimationView = itemView.findViewById<LottieAnimationView>(R.id.live_animation)!!

        val nameText: TextView = itemView.findViewById<TextView>(R.id.live_txt_room_name)!!

        val membersText: TextView = itemView.findViewById<TextView>(R.id.live_txt_members_cnt)!!

        val avatars = listOf(
            avatar1,
            avatar2,
            avatar3,
            avatar4
        )

        /**
         * Shows the first count avatar views and hides the rest. For example, count 2 shows
         * avatars 1 and 2 and hides 3 and 4, while any count of 4 or more shows all four.
         */
        fun showAvatars(count: Int) {
            val size = avatars.size

            for (index in 0 until size) {
                if (count > index) {
                    avatars[index].visibility = View.VISIBLE
                } else {
                    avatars[index].visibility = View.GONE
                }
            }
        }
    }

}
