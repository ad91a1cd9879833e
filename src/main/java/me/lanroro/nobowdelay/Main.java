/*
 * Fires arrows instantly from a bow on right click instead of waiting for the vanilla draw. The
 * interact handler checks for a bow and arrows (or creative mode), then calls bow(), which wears
 * the bow, launches an arrow with the bow's enchantments applied by hand, and uses up one arrow.
 * Arrows are removed as soon as they hit something.
 */
package me.lanroro.nobowdelay;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener
{
	@Override
	public void onEnable()
	{
		// Without this registration none of the handlers below would run.
		Bukkit.getPluginManager().registerEvents(this, this);
	}

	public void bow(ItemStack Bow, Player p)
	{
		boolean isInfinite = false;
		ItemMeta BowMeta = Bow.getItemMeta();

		if(p.getGameMode() != GameMode.CREATIVE)
		{
			// Durability counts damage upward, so a bow already at the maximum breaks on this shot
			// instead of taking more wear.
			if(Bow.getDurability() < Material.BOW.getMaxDurability())
			{
				Bow.setDurability((short) (Bow.getDurability() + 1));
			}
			else
			{
				Bow.setType(Material.AIR);
				p.setItemInHand(null);
				p.getWorld().playSound(p.getLocation(), Sound.ITEM_BREAK, 1.0F, 1.0F);
			}
		}

		Bow.setItemMeta(BowMeta);
		Arrow arrow = p.launchProjectile(Arrow.class);

		if(Bow.containsEnchantment(Enchantment.ARROW_KNOCKBACK))
		{
			arrow.setKnockbackStrength(Bow.getEnchantmentLevel(Enchantment.ARROW_KNOCKBACK));
		}
		if(Bow.containsEnchantment(Enchantment.ARROW_FIRE))
		{
			// At 20 ticks a second, 80 ticks keeps the arrow burning for four seconds.
			arrow.setFireTicks(80);
		}
		if(Bow.containsEnchantment(Enchantment.ARROW_DAMAGE))
		{
			// Power only makes the arrow critical; its level is not used.
			arrow.setCritical(true);
		}
		if(Bow.containsEnchantment(Enchantment.ARROW_INFINITE))
		{
			isInfinite = true;
		}
		// Arrows are used up only outside creative mode and without Infinity.
		if(p.getGameMode() != GameMode.CREATIVE && !isInfinite)
		{
			p.getInventory().removeItem(new ItemStack(Material.ARROW, 1));
		}

		p.updateInventory();
	}

	@EventHandler
	public void bowDraw(PlayerInteractEvent e)
	{
		Player p = e.getPlayer();
		ItemStack Bow = p.getItemInHand();

		// Creative players may fire even with no arrows in their inventory.
		if((e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) && p.getItemInHand().getType() == Material.BOW && (p.getInventory().containsAtLeast(new ItemStack(Material.ARROW), 1) || p.getGameMode() == GameMode.CREATIVE))
		{
			bow(Bow, p);
			// Denying the bow stops the vanilla draw, so every right click fires at once with no charge
			// delay.
			e.setUseItemInHand(Event.Result.DENY);
		}
	}

	@EventHandler
	public void arrowHit(ProjectileHitEvent e)
	{
		if(e.getEntity() instanceof Arrow)
		{
			// Removing every arrow on impact means none stay stuck or can be picked up again.
			e.getEntity().remove();
		}
	}
}
